/*
 * Collects one input file's recognized segments and renders them as text, one segment per line,
 * passing allArcs as each segment's arc filter; mkString wraps the segments in a File header and
 * an END line.
 */
package decode;

import fe._
import corpus.allArcs

case class DecoderOutput(inputfn: String, override val segments: List[RecoSegment], src: Segmented)
  extends SegmentedFeatureFile(inputfn, segments, src) {
  def toSWB: String = { segments.map(_.toSWB(allArcs)).mkString("\n") }

  def hackedToSWB: String = { segments.map(_.hackedToSWB(allArcs)).mkString("\n") }

  def toSWBnoSil: String = { segments.map(_.toSWBnoSil(allArcs)).mkString("\n") }

  def mkString(sep: String): String =  (List("File: "+inputfn) ++ segments.map(_.toString) ++ List("END")).mkString(sep) 
}
