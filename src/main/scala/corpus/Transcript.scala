package corpus

import java.io.PrintStream

import scala.collection.mutable
import Utils._

class LNode[D, A](var time: Float) {
  var out: List[A] = Nil
}

class Node(t: Float) extends LNode[lattice.Data[Arc], Arc](t)

abstract class Arc(val sym: Symbol, val score: Float, val dest: Node) {
  def word: String = sym.name
  def copy(word: Symbol = sym, score: Float = score, dest: Node = dest): Arc
}

class Word(s: Symbol, sc: Float, d: Node) extends Arc(s, sc, d) {
  def copy(word: Symbol, score: Float, dest: Node): Arc = new Word(word, score, dest)
}

class Phone(s: Symbol, sc: Float, d: Node) extends Arc(s, sc, d) {
  def copy(word: Symbol, score: Float, dest: Node): Arc = new Phone(word, score, dest)
}

class State(s: Symbol, sc: Float, d: Node) extends Arc(s, sc, d) {
  def copy(word: Symbol, score: Float, dest: Node): Arc = new State(word, score, dest)
}

class Event(var start: Float, var end: Float, val word: String, val score: Float) {
  /** An analist line "name start end file", times turned into samples by t. */
  def toANA(name: String, file: String)(t: Float => Long): String = sprintf("%s %d %d %s", name, t(start), t(end), file)
}

/** The arcs of one segment, hung on nodes kept in time order. */
class TransGraph(val nodes: IndexedSeq[Node]) {
  def arcs: Seq[(Node, Arc)] = for (n <- nodes; a <- n.out) yield n -> a

  def events(filter: Arc => Boolean): Seq[Event] =
    for ((n, a) <- arcs if filter(a)) yield new Event(n.time, a.dest.time, a.word, a.score)

  def toSWB(filter: Arc => Boolean): String = events(filter).map(_.word).mkString(" ")

  def toDecOut(start: Float, filter: Arc => Boolean = wordsOnly): String =
    events(filter).map(e => sprintf("%s(%.2f,%.2f)", e.word, start + e.start, start + e.end)).mkString(" ")

  /** A copy on fresh nodes; each arc goes through onArc. */
  def copy(onArc: Arc => Arc = _.copy(), time: Float => Float = t => t): TransGraph = {
    val fresh = nodes.map(n => n -> new Node(time(n.time))).toMap
    for (n <- nodes) fresh(n).out = n.out.map { a => val b = onArc(a); b.copy(dest = fresh(b.dest)) }
    new TransGraph(nodes.map(fresh))
  }

  def timeTransform(f: Float => Float): TransGraph = copy(time = f)

  def symbolTransform(f: Symbol => Symbol): TransGraph = copy(onArc = a => a.copy(word = f(a.sym)))

  /** Merges each run of neighbouring arcs of one kind where same(first, next) holds. */
  def foldArcs(same: (Arc, Arc) => Boolean): TransGraph = {
    val g = copy()
    def next(a: Arc) = a.dest.out.find(b => b.getClass == a.getClass && (b ne a) && same(a, b))
    val inner: Set[Arc] = (for ((_, a) <- g.arcs; b <- next(a)) yield b).toSet
    def merge(a: Arc): Arc = next(a).map(b => merge(a.copy(score = a.score + b.score, dest = b.dest))).getOrElse(a)
    val merged = g.nodes.map(_.out.filterNot(inner).map(merge))
    for ((n, out) <- g.nodes.zip(merged)) n.out = out
    val reached = mutable.Set[Node](g.nodes.head)
    for (n <- g.nodes if reached(n); a <- n.out) reached += a.dest
    new TransGraph(g.nodes.filter(reached))
  }

  /**
   * Cuts where cutter says so: a cut at node n ending at node m closes the piece at m and the next
   * piece begins at m.
   */
  def cut(cutter: Node => (Boolean, Node)): Seq[TransGraph] = {
    val bounds = mutable.ArrayBuffer(0)
    var i = 0
    while (i < nodes.length) {
      val (isCut, m) = cutter(nodes(i))
      if (isCut) { i = nodes.indexOf(m); bounds += i } else i += 1
    }
    if (bounds.last != nodes.length - 1) bounds += nodes.length - 1
    bounds.toSeq.sliding(2).filter(_.length == 2).map(b => piece(b(0), b(1))).toSeq
  }

  private def piece(from: Int, to: Int): TransGraph = {
    val part = nodes.slice(from, to + 1)
    val keep = part.toSet
    val fresh = part.map(n => n -> new Node(n.time)).toMap
    for (n <- part) fresh(n).out = n.out.filter(a => keep(a.dest) && (n ne nodes(to))).map(a => a.copy(dest = fresh(a.dest)))
    new TransGraph(part.map(fresh))
  }

  def find(pred: Arc => Boolean): (Node, Arc) = arcs.find(na => pred(na._2)).orNull
}

object TransGraph {
  /** A graph from (start, end, label, score, translator) items, one node for each time. */
  def apply(items: Seq[(Double, Double, String, Float, Translator)], scale: Double = 1.0): TransGraph = {
    val byTime = mutable.LinkedHashMap[Double, Node]()
    def node(t: Double) = byTime.getOrElseUpdate(t, new Node((t * scale).toFloat))
    for ((s, e, label, score, mk) <- items) { val n = node(s); n.out = n.out :+ mk(Symbol(label), score, node(e)) }
    if (byTime.isEmpty) node(0)
    new TransGraph(byTime.toSeq.sortBy(_._1).map(_._2).toIndexedSeq)
  }
}

/** Segment name to TransGraph. */
class Transcript extends mutable.AbstractMap[String, TransGraph] {
  private val m = mutable.LinkedHashMap[String, TransGraph]()
  def get(key: String): Option[TransGraph] = m.get(key)
  def iterator: Iterator[(String, TransGraph)] = m.iterator
  def addOne(kv: (String, TransGraph)): this.type = { m += kv; this }
  def subtractOne(key: String): this.type = { m -= key; this }

  def words: mutable.Set[String] = mutable.Set() ++ values.flatMap(_.events(wordsOnly).map(_.word))

  /** "words (segid)" lines. */
  def writeSWB(fn: String, filter: Arc => Boolean = wordsOnly): Unit =
    withPrint(fn) { f => for ((k, g) <- this) f.println(g.toSWB(filter) + " (" + k + ")") }

  /** HTK MLF, one line for each arc of the lowest level, the arcs above it on their first line. */
  def writeMLF(fn: String): Unit = withPrint(fn) { f =>
    f.println("#!MLF!#")
    for ((k, g) <- this) {
      f.println("\"*/" + k + ".lab\"")
      val levels = Seq(classOf[State], classOf[Phone], classOf[Word]).filter(c => g.arcs.exists(_._2.getClass == c))
      for ((n, a) <- g.arcs if levels.nonEmpty && a.getClass == levels.head) {
        val above = levels.tail.flatMap(c => n.out.find(_.getClass == c)).map(u => sprintf(" %s %f", u.word, u.score))
        f.println(sprintf("%d %d %s %f", Transcript.htk(n.time), Transcript.htk(a.dest.time), a.word, a.score) + above.mkString)
      }
      f.println(".")
    }
  }
}

object Transcript {
  def htk(t: Float): Long = math.round(t * 1e7)

  def apply(path: String, format: String): Transcript = format.toLowerCase match {
    case "swb" => SWB(path)
    case "mlf" => MLF(path, WMLF)
    case "ctm" => CTM(path)
    case _ => throw Fatal("ERROR: unknown transcript format " + format + " (swb, mlf or ctm)")
  }

  /** "words (segid)" lines; word i is given the times i to i+1. */
  def SWB(path: String): Transcript = {
    val Line = """^(.*)\((\S+)\)\s*$""".r
    val t = new Transcript
    for (Line(ws, id) <- new FileLines(path))
      t(id) = TransGraph(ws.trim.split("\\s+").filter(_.nonEmpty).toSeq.zipWithIndex.map { case (w, i) => (i.toDouble, i + 1.0, w, 0f, WMLF(0)) })
    t
  }

  def idLevels(g: TransGraph): TransGraph = g

  /** Silence phones with no word above them get a word arc of their own. */
  def elevateSil(word: String): TransGraph => TransGraph = { g =>
    val words = g.events(wordsOnly)
    for ((n, a) <- g.arcs if phonesOnly(a) && sil(a.word) && !words.exists(w => w.start <= n.time && a.dest.time <= w.end))
      n.out = n.out :+ new Word(Symbol(word), a.score, a.dest)
    g
  }

  /** Reads blocks of label lines: '"name"', then "start end label [score] label [score] ...", then ".". */
  private def blocks(path: String): Seq[(String, Seq[Array[String]])] = {
    val ret = mutable.ArrayBuffer[(String, mutable.ArrayBuffer[Array[String]])]()
    for (l <- new FileLines(path); line = l.trim if line.nonEmpty && line != "#!MLF!#" && line != ".") {
      if (line.startsWith("\"")) ret += (line.replaceAll("\"", "").replaceFirst("^.*/", "").replaceFirst("\\.(lab|rec)$", "") -> mutable.ArrayBuffer())
      else ret.last._2 += line.split("\\s+")
    }
    ret.toSeq.map { case (k, v) => k -> v.toSeq }
  }

  private def isNum(s: String) = s.toFloatOption.isDefined

  /** Lines into level items: each label column is one level, spanning its line and the lines below without it. */
  private def levels(lines: Seq[Array[String]], translators: Array[Translator]): Seq[(Double, Double, String, Float, Translator)] = {
    val cols = lines.map { l =>
      val labels = mutable.ArrayBuffer[(String, Float)]()
      var i = 2
      while (i < l.length) {
        if (i + 1 < l.length && isNum(l(i + 1))) { labels += (l(i) -> l(i + 1).toFloat); i += 2 }
        else { labels += (l(i) -> 0f); i += 1 }
      }
      (l(0).toDouble, l(1).toDouble, labels)
    }
    val items = mutable.ArrayBuffer[(Double, Double, String, Float, Translator)]()
    for (k <- translators.indices) {
      var open: (Double, Double, String, Float) = null
      def close(): Unit = if (open != null) { items += ((open._1, open._2, open._3, open._4, translators(k))); open = null }
      for ((s, e, labels) <- cols) {
        if (labels.length > k) { close(); open = (s, e, labels(k)._1, labels(k)._2) }
        else if (k > 0 && labels.nonEmpty && sil(labels.head._1)) close()
        else if (open != null) open = open.copy(_2 = e)
      }
      close()
    }
    items.sortBy(i => (i._1, -translators.indexOf(i._5))).toSeq
  }

  /** HTK MLF, times in 100 ns. */
  def MLF(path: String, translators: Array[Translator], levelsOf: TransGraph => TransGraph = idLevels): Transcript = {
    val t = new Transcript
    for ((k, lines) <- blocks(path)) t(k) = levelsOf(TransGraph(levels(lines, translators), 1e-7))
    t
  }

  /** dcodr output: blocks like an MLF with times in frames and "W" or "P" lines; labels mapped by symbolMap. */
  def DC(fn: String, symbolMap: collection.Map[String, String] = Map()): Transcript = {
    val t = new Transcript
    for ((k, lines) <- blocks(fn))
      t(k) = TransGraph(lines.map { l =>
        (l(1).toDouble, l(2).toDouble, symbolMap.getOrElse(l(3), l(3)), l(4).toFloat, if (l(0) == "W") WMLF(0) else PMLF(0))
      })
    t
  }

  /** "name channel start duration word [confidence]" lines, times in seconds. */
  def CTM(fn: String): Transcript = {
    val t = new Transcript
    for ((k, ls) <- new FileLines(fn).map(_.trim.split("\\s+")).filter(_.length >= 5).toSeq.groupBy(_(0)).toSeq.sortBy(_._1))
      t(k) = TransGraph(ls.map(l => (l(2).toDouble, l(2).toDouble + l(3).toDouble, l(4), if (l.length > 5) l(5).toFloat else 0f, WMLF(0))))
    t
  }
}
