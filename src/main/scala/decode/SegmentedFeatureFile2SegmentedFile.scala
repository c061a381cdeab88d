/*
 * Turns decoder outputs back into their root segmented files, carrying the decoded segments,
 * grouped per feature info.
 */
package decode

import fe._
import Utils._

case class SegmentedFeatureFile2SegmentedFile()(implicit val log:Log, val tmpdir:Arg[String], val Qfactory: JobQFactory) extends GeneralAggregatorM[DecoderOutput, FEInfo, SegmentedFile]{
  // follows the source chain back to the original segmented file
  def source(sf:Segmented):SegmentedFile=if (sf.source==null) sf.asInstanceOf[SegmentedFile] else source(sf.source)
  def combineM(q: JobQ, aggregate: Vector[(FEInfo, Iterable[DecoderOutput])]): Vector[(FEInfo, Iterable[SegmentedFile])] = {
    // Copies the root file, replacing only its segments; feature info keys stay unchanged.
    aggregate.map{case (m,d)=>m->d.map{case sff=>source(sff).copy(segments=sff.segments)}}
  }
}
