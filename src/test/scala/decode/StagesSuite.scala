/*
 * Exercises the splitting stages, the alternative front ends, and each decoder and aligner on the
 * fixture's tones. It checks part sizes, decoded words, written lattices and dictionaries, and the
 * messages for missing or bad options.
 */
package decode

import org.scalatest.funsuite.AnyFunSuite

import Utils._
import corpus.{HTKCorpus, wordsOnly, phonesOnly}
import fe.FEInfo

class StagesSuite extends AnyFunSuite {
  val f = new Fixture
  import f._

  test("Splitter, ReSplitter, SpeakerSplitter and Spkr2DecSplitter give the parts their code computes") {
    val files = (1 to 7).map(i => tone("t" + i + ".raw", 0.1, 200))
    // s1 holds t1 to t3 and s2 holds t4; t5 to t7 are unlisted and become their own speakers, five
    // in all.
    val c = new HTKCorpus("", 8000, write("spk7", "s1 t1.raw t2.raw t3.raw\ns2 t4.raw\n"), write("list7", files.mkString("\n")))
    val fe = Vector(FEInfo(8000, c.file2spk, c.spk2file) -> c.analist.values)
    // Pipe 1 splits seven files into 3, 2, 2; pipe 2 gives 4 and 3; pipe 3 splits by speaker into
    // 3, 1, 1, 1, 1; pipe 4 decodes pipe 3's parts and splits again into six.
    val out = pipeline.runMetaPipeDescriptor("1 = 0 :> decode.Splitter(parts=3); 2 = 0 :> fe.CepFE -> decode.ReSplitter(parts=2)\n" +
      "3 = 0 :> decode.SpeakerSplitter; 4 = 3 :> fe.CepFE -> fe.Norm -> fe.NN(weights=" + weights + ") -> decode.HybridDecode(grammar=" +
      gram + ", lm=" + gram + ", dictionary=" + dict + ") -> decode.Spkr2DecSplitter(parts=2)", fe)
    assert(out(1).map(_._2.size) == Vector(3, 2, 2) && out(2).map(_._2.size) == Vector(4, 3))
    assert(out(3).map(_._2.size).sorted == Vector(1, 1, 1, 1, 3) && out(4).map(_._2.size).sorted == Vector(1, 1, 1, 1, 1, 2))
  }

  test("SPFE and NNBatch write feature files the decoder reads") {
    // 13 filterbank channels match the 13 inputs each weights row expects, so NNBatch takes SPFE's
    // features directly.
    val (_, out) = decode("1 = 0 :> decode.Splitter -> SPFE(num-chans=13) -> NNBatch(weights=" + weights + ") -> decode.HybridDecode(grammar=" +
      gram + ", lm=" + gram + ", dictionary=" + dict + ")")
    assert(words(out) == Seq("a:hello world", "b:hello world") && out.head.fn.endsWith(".post"))
  }

  test("HybridDecode: best path, times in seconds, lattices, +UNK+ or LTS prons, missing inputs") {
    val (_, out) = decode("1 = 0 :> " + hybrid(", lattice-dir=" + d + "/lats, trace-flags=3"))
    assert(words(out) == Seq("a:hello world", "b:hello world"))
    val seg = out.head.segments.head
    // The last node's time is in seconds and equals the 1 s segment end; the phones start hh ah as
    // the dictionary spells hello.
    assert(seg.end == 1.0f && seg.onebest.nodes.last.time == 1.0f && seg.onebest.events(phonesOnly).map(_.word).take(2) == Seq("hh", "ah"))
    assert(seg.lattice == d + "/lats/a.lat.gz" && s2f(seg.lattice).exists)
    val small = write("small.dict", "hello hh ah l ow\n")
    // small.dict lacks world, and the decoder logs that.
    val log = logged(decode("1 = 0 :> " + front + " -> decode.HybridDecode(grammar=" + gram + ", lm=" + gram + ", dictionary=" + small + ")"))
    assert(log.contains("Dictionary does not contain world"))
    // With SpellLTS the missing word is spelt into the stage's generated dict.
    decode("1 = 0 :> " + front + " -> decode.HybridDecode(grammar=" + gram + ", lm=" + gram + ", dictionary=" + small +
      ", letter-to-sound-class=decode.SpellLTS)")
    assert(new FileLines(latest("HybridDecode") / "0" / "dict")
      .toSeq.contains("world w o r l d"))
    assert(fails(decode("1 = 0 :> " + front + " -> decode.HybridDecode(dictionary=" + dict + ")")).contains("grammar, language model or dictionary"))
  }

  test("HybridAlign aligns the transcript, opt-sil, and wants one") {
    val trans = write("align.swb", "hi world (a)\nhello (b)\n")
    // opt-sil lets a sil word appear between hi and world in a.
    val (_, out) = decode("1 = 0 :> " + front + " -> decode.HybridAlign(align-transcript=" + trans + ", opt-sil=true, grammar=" + gram +
      ", dictionary=" + dict + ", traceFlags=3)")
    assert(words(out) == Seq("a:hi sil world", "b:hello"))
    assert(fails(decode("1 = 0 :> " + front + " -> decode.HybridAlign(grammar=" + gram + ", dictionary=" + dict + ")"))
      .contains("No transcript supplied to the aligner"))
    val c = new HTKCorpus("", 8000, spk, list)
    // Each part carries its own transcript in FEInfo.train411, so no align-transcript is given;
    // hello.dict lacks hi and world, which SpellLTS spells.
    def part(file: String, t: String) = FEInfo(8000, c.file2spk, c.spk2file, train411 = train.Train411(corpus.Transcript(write(file + ".swb", t), "swb"))) -> List(c.analist(file))
    val own = pipeline.runMetaPipeDescriptor("1 = 0 :> fe.CepFE -> fe.Norm -> fe.NN(weights=" + weights + ") -> decode.HybridAlign(grammar=" + gram +
      ", dictionary=" + write("hello.dict", "hello hh ah l ow\n") + ", ltsClass=decode.SpellLTS)", Vector(part(a, "hello world (a)\n"), part(b, "hi (b)\n")))
    assert(words(own(1).flatMap(_._2).asInstanceOf[Seq[DecoderOutput]]) == Seq("a:hello world", "b:hi"))
  }

  test("Align reads each output type back at its levels; a bad type lists the valid ones") {
    val trans = write("align2.swb", "hello world (a)\nhi (b)\n")
    def align(t: String) = decode("1 = 0 :> " + front + " -> decode.Align(models=" + models + ", dictionary=" + dict +
      ", align-transcript=" + trans + ", output-type=" + t + ")")._2.head.segments.head.onebest
    assert(align("words").toSWB(wordsOnly) == "hello world")
    // sil is added at both ends: eight word phones plus two make ten, and states keeps one [3]
    // state per phone.
    assert(align("phones").toSWB(phonesOnly) == "sil hh ah l ow w er l d sil")
    assert(align("words+sil").toSWB(wordsOnly) == "<s> hello world <s>")
    val wp = align("words+phones")
    assert(wp.toSWB(wordsOnly) == "hello world" && wp.events(phonesOnly).length == 10)
    assert(align("states").events(corpus.allArcs).count(_.word.endsWith("[3]")) == 10)
    assert(fails(align("syllables")).contains("Must be one of"))
  }

  test("SVDecode and LVDecode decode with a model; LVDecode writes lattices through the filter") {
    val sv = decode("1 = 0 :> " + front + " -> decode.SVDecode(model=" + models + ", lm=" + gram + ", dictionary=" + dict + ", output-type=words)")
    assert(words(sv._2) == Seq("a:hello world", "b:hello world"))
    s2f(d / "lvlats").mkdirs()
    def lv(t: String) = decode("1 = 0 :> " + front + " -> decode.LVDecode(model=" + models + ", lm=" + gram + ", dictionary=" + dict +
      ", prune-options='-t 200 -v 150', lattice-dir=" + d + "/lvlats" + t + ")")
    assert(words(lv(", output-type=words")._2) == Seq("a:hello world", "b:hello world"))
    val (_, phones) = lv("")
    val lat = phones.head.segments.head.lattice
    // The lattice is gzipped and its text starts with V, the first letter of VERSION.
    assert(lat == d + "/lvlats/a.lat.gz" && new java.util.zip.GZIPInputStream(new java.io.FileInputStream(lat)).read() == 'V')
    // Without output-type words the phones come back and the word strings are empty.
    assert(phones.head.segments.head.onebest.toSWB(phonesOnly) == "sil hh ah l ow w er l d sil" && words(phones) == Seq("a:", "b:"))
  }
}
