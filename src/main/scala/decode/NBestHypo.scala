/*
 * Holds one hypothesis: two float scores, its word count and transcript, joined by spaces into one
 * line.
 */
package decode;

case class NBestHypo(val amw: Float, val lmw: Float, val numWords: Int, val trans: String) {
  def toSRILM: String = Array(amw, lmw, numWords, trans).mkString(" ")
}
