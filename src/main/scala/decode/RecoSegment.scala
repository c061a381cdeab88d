/*
 * Pairs a named time span with its one-best graph and a lattice string, and formats the one-best
 * as text; the SWB variants apply an arc filter and append the segment name in parentheses.
 */
package decode;

import fe._
import corpus.{TransGraph, Arc}
import Utils.sprintf

case class RecoSegment(n: String, s: Float, e: Float,
  onebest: TransGraph, lattice: String) extends Segment(n, s, e) {
  override def toString(): String = sprintf("%s (name: %s, start: %.2f, end: %.2f)", onebest.toDecOut(start), name, start, end)
  def toSWB(filter: Arc=>Boolean): String = sprintf("%s (%s)", onebest.toSWB(filter), name)
  /**
   * Sentence markers are removed before punctuation and symbols, since < and > are symbols and
   * "<s>" would otherwise leave a stray "s"; fresh markers are then added around the result.
   */
  def hackedToSWB(filter: Arc=>Boolean): String = sprintf("<s> %s </s> (%s)", onebest.toSWB(filter).replaceAll("<s>", "").replaceAll("</s>", "").replaceAll("\\p{P}|\\p{S}", ""), name)
  def toSWBnoSil(filter: Arc=>Boolean): String = {
    sprintf("%s (%s)", onebest.toSWB(filter).replaceAll("<s>", "").replaceAll("</s>", ""), name)
  }
}
