/*
 * Checks the corpus readers and writers on small files the Fixture writes: MLF at two and three
 * levels, DC and CTM, folding and cutting a TransGraph, and HTKCorpus's decode list and speaker
 * map.
 */
package decode

import org.scalatest.funsuite.AnyFunSuite

import corpus._

class CorpusSuite extends AnyFunSuite {
  val f = new Fixture
  import f._
  /**
   * Flattens the events passing the filter into (word, start, end) for exact comparison.
   */
  def spans(g: TransGraph, filter: Arc => Boolean) = g.events(filter).map(e => (e.word, e.start, e.end))

  test("MLF reads two and three levels, raises silence to words, and writes back") {
    // Times are in 100 ns units, so 1000000 is 0.1 s. The extra name on a line starts a word, so
    // hi spans hh and ay from 0.1 to 0.3 s with score -5. elevateSil turns each sil phone into an
    // <s> word.
    val two = Transcript.MLF(write("two.mlf", "#!MLF!#\n\"*/u1.rec\"\n0 1000000 sil -1.0\n1000000 2000000 hh -2.0 hi -5.0\n" +
      "2000000 3000000 ay -3.0\n3000000 4000000 sil -1.0\n.\n"), WPMLF, Transcript.elevateSil("<s>"))
    assert(spans(two("u1"), wordsOnly) == Seq(("<s>", 0f, 0.1f), ("hi", 0.1f, 0.3f), ("<s>", 0.3f, 0.4f)))
    two.writeMLF(d + "/back.mlf")
    val back = Transcript.MLF(d + "/back.mlf", WPMLF)
    // After writing and reading back, the arcs match once sorted and the word scores survive.
    assert(spans(back("u1"), allArcs).sorted == spans(two("u1"), allArcs).sorted && back("u1").events(wordsOnly).map(_.score) == Seq(-1f, -5f, -1f))
    // At three levels the first name is a state: hh[2] and hh[3] join into phone hh from 0 to 0.1
    // s, and the four state lines stay four state arcs.
    val three = Transcript.MLF(write("three.mlf", "#!MLF!#\n\"*/u2.lab\"\n0 500000 hh[2] -1 hh -3 hi -6\n500000 1000000 hh[3] -1\n" +
      "1000000 1500000 ay[2] -1 ay -2\n1500000 2000000 ay[3] -1\n.\n"), WPSMLF)("u2")
    assert(spans(three, phonesOnly) == Seq(("hh", 0f, 0.1f), ("ay", 0.1f, 0.2f)) && spans(three, wordsOnly) == Seq(("hi", 0f, 0.2f)))
    assert(three.events(_.isInstanceOf[State]).length == 4)
  }

  test("DC reads frames and maps symbols; CTM reads seconds") {
    // DC times stay in frames, so 50 is 50f, and the map renames !NULL to sil.
    val dc = Transcript.DC(write("dc", "\"s1\"\nW 0 50 hello -1.0\nP 0 25 hh 0.0\nP 25 50 ow 0.0\nW 50 60 !NULL 0\n.\n"), Map("!NULL" -> "sil"))
    assert(spans(dc("s1"), wordsOnly) == Seq(("hello", 0f, 50f), ("sil", 50f, 60f)) && dc("s1").toSWB(phonesOnly) == "hh ow")
    // CTM gives start and duration, so 0.10 plus 0.20 ends at 0.3; keys come out sorted though s0
    // is listed last.
    val ctm = Transcript.CTM(write("ctm", "s1 1 0.10 0.20 hi 0.9\ns1 1 0.30 0.10 there 0.8\ns0 1 0 0.5 x\n"))
    assert(ctm.keys.toSeq == Seq("s0", "s1") && spans(ctm("s1"), wordsOnly) == Seq(("hi", 0.1f, 0.3f), ("there", 0.3f, 0.4f)))
    assert(ctm("s1").events(wordsOnly).map(_.score) == Seq(0.9f, 0.8f))
  }

  test("foldArcs merges neighbouring silences; cut splits after long ones") {
    val w = Seq(("sil", 0, 1), ("sil", 1, 2), ("a", 2, 5), ("sil", 5, 6), ("b", 6, 9), ("sil", 9, 15), ("c", 15, 18))
    val g = TransGraph(w.map { case (s, a, b) => (a / 10.0, b / 10.0, s, -1f, WMLF(0)) })
    // The two leading silences fold into one from 0 to 0.2, scores summed to -2; the unfolded
    // graph is left unchanged.
    val folded = g.foldArcs((x, y) => x.word == "sil" && y.word == "sil")
    assert(folded.toSWB(wordsOnly) == "sil a sil b sil c" && folded.events(wordsOnly).head.end == 0.2f && folded.events(wordsOnly).head.score == -2f)
    assert(g.toSWB(wordsOnly) == "sil sil a sil b sil c")
    // Cuts after any silence longer than 0.3 s; only the one from 0.9 to 1.5 qualifies, so the
    // second piece starts at 1.5.
    val pieces = folded.cut { n => n.out.find(a => a.word == "sil" && a.dest.time - n.time > 0.3f).map(a => (true, a.dest)).getOrElse((false, null)) }
    assert(pieces.map(_.toSWB(wordsOnly)) == Seq("sil a sil b sil", "c") && pieces(1).nodes.head.time == 1.5f)
  }

  test("the decode list takes whole files and sample ranges; the speaker map pairs files") {
    // At 8000 Hz samples 800 to 4000 become 0.1 to 0.5 s, and a.raw, 8000 samples long, is one 1 s
    // segment. a.raw is not in the map, so it is its own speaker.
    val c = new HTKCorpus(d + "/", 8000, write("map", "s1 b.raw\n"), write("dl", "a.raw\nseg1 800 4000 b.raw\nseg2 4000 6400 b.raw\n"))
    assert(c.analist.values.map(sf => sf.fn -> sf.segments.map(s => (s.name, s.start, s.end))).toSeq ==
      Seq(a -> List(("a", 0f, 1f)), b -> List(("seg1", 0.1f, 0.5f), ("seg2", 0.5f, 0.8f))))
    assert(c.file2spk == Map("a.raw" -> "a.raw", "b.raw" -> "s1") && c.spk2file == Map("a.raw" -> Seq("a.raw"), "s1" -> Seq("b.raw")))
  }
}
