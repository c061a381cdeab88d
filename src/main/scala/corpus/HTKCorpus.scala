package corpus

import java.io.File

import scala.collection.mutable
import Utils._
import fe.{Segment, SegmentedFile}

/**
 * The files to decode: a decode list whose lines are an audio file, taken whole, or
 * "segname startSample endSample file", and a speaker map of "speaker file file ..." lines.
 */
class HTKCorpus(prefix: String, srate: Float, speakerMap: String, decode: String) {
  private def bare(fn: String) = new File(fn).getName

  val analist: mutable.LinkedHashMap[String, SegmentedFile] = {
    val segs = mutable.LinkedHashMap[String, mutable.ArrayBuffer[Segment]]()
    for (l <- new FileLines(decode); f = l.trim.split("\\s+") if f(0).nonEmpty) f match {
      case Array(file) =>
        segs.getOrElseUpdate(prefix + file, mutable.ArrayBuffer()) +=
          new Segment(bare(file).replaceFirst("\\.[^.]*$", ""), 0f, fe.Audio.read(prefix + file).length / srate)
      case Array(name, start, end, file) =>
        segs.getOrElseUpdate(prefix + file, mutable.ArrayBuffer()) += new Segment(name, start.toFloat / srate, end.toFloat / srate)
      case _ => throw Fatal("ERROR: bad line in decode list " + decode + ": " + l)
    }
    segs.map { case (fn, s) => fn -> SegmentedFile(fn, s.toList) }
  }

  val file2spk: Map[String, String] = {
    val mapped = if (speakerMap == "") Map[String, String]()
      else new FileLines(speakerMap).map(_.trim.split("\\s+")).filter(_.length > 1).flatMap(l => l.tail.map(_ -> l(0))).toMap
    analist.keys.map(bare).map(f => f -> mapped.getOrElse(f, f)).toMap
  }

  val spk2file: Map[String, Seq[String]] = file2spk.toSeq.groupBy(_._2).map { case (s, fs) => s -> fs.map(_._1).sorted }
}

/** HTK dictionary: "WORD [prob] phone phone ..." lines; a word may have several prons. */
class HTKDictionary(fn: String) {
  private val prons = mutable.LinkedHashMap[String, List[Array[String]]]()
  for (l <- new FileLines(fn); f = l.trim.split("\\s+") if f(0).nonEmpty) update(f(0), apply(f(0)) :+ f.tail)

  def size: Int = prons.size
  def isDefinedAt(w: String): Boolean = prons.isDefinedAt(w)
  def apply(w: String): List[Array[String]] = prons.getOrElse(w, Nil)
  def update(w: String, p: List[Array[String]]): Unit = prons(w) = p
  def write(out: String): Unit = withPrint(out) { f =>
    for ((w, ps) <- prons.toSeq.sortBy(_._1); p <- ps) f.println(w + " " + p.mkString(" "))
  }
}

/** Letter to sound: prons for a word missing from the dictionary. */
trait LTS {
  def process(word: String): List[Array[String]]
}
