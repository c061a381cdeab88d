/*
 * Names an N-best list file.
 */
package decode;

case class NBest(fn: String) {
  def toOneBest: Unit = {
    assert(false, "ERROR: NBest.toOneBest is not implemented yet!")
  }
}
