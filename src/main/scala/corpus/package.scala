/**
 * Transcripts as graphs of timed nodes with word, phone and state arcs above each other.
 */
package object corpus {
  type Translator = (Symbol, Float, Node) => Arc

  val PMLF: Array[Translator] = Array(new Phone(_, _, _))
  val WMLF: Array[Translator] = Array(new Word(_, _, _))
  val WPMLF: Array[Translator] = Array(new Phone(_, _, _), new Word(_, _, _))
  val WPSMLF: Array[Translator] = Array(new State(_, _, _), new Phone(_, _, _), new Word(_, _, _))

  val wordsOnly: Arc => Boolean = _.isInstanceOf[Word]
  val phonesOnly: Arc => Boolean = _.isInstanceOf[Phone]
  val allArcs: Arc => Boolean = _ => true
  /** Arcs that leave n and take some time. */
  def nZeroOnly(n: Node): Arc => Boolean = a => a.dest.time > n.time

  implicit def s2sy(s: String): Symbol = Symbol(s)

  val silPhones = Set("sil", "sp", "SIL", "SP")
  def sil(phone: String): Boolean = silPhones(phone)
}
