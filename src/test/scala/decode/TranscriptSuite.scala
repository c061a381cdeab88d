/*
 * Runs descriptor-built pipelines on the shared fixture and checks the transcript stages, either
 * by reading back the files they write under the fixture directory d or by looking at the segments
 * they return. Each descriptor makes pipe 1 from pipe 0 with front or hybrid, then chains the
 * stage under test with ->. align instead puts a HybridAlign held to a given transcript after
 * front, so the words are known in advance.
 */
package decode

import org.scalatest.funsuite.AnyFunSuite

import Utils._
import corpus.{wordsOnly, phonesOnly}
import fe.SegmentedFile

class TranscriptSuite extends AnyFunSuite {
  val f = new Fixture
  import f._
  /**
   * The transcript text is written to t.swb and that path is passed as align-transcript; extra
   * goes just before the closing parenthesis, so it must begin with a comma, as in ", x=1".
   */
  def align(trans: String, extra: String = "") = "1 = 0 :> " + front + " -> decode.HybridAlign(align-transcript=" + write("t.swb", trans) +
    ", grammar=" + gram + ", dictionary=" + dict + ", traceFlags=3" + extra + ")"

  test("Reco2Meta writes each format and hands the transcript on") {
    // Writes one format into d/out under a file named after the format, then reads it back; reseg
    // alone is read from a .trans file.
    def reco(fmt: String, extra: String = "") = {
      decode("1 = 0 :> " + hybrid(", trace-flags=3") + " -> decode.Reco2Meta(write-transcript=" + fmt + ", write-format=" + fmt + ", outdir=" + d + "/out" + extra + ")")
      new FileLines(d + "/out/" + fmt + (if (fmt == "reseg") ".trans" else "")).toSeq
    }
    assert(reco("mlf").take(3) == Seq("#!MLF!#", "\"*/a.lab\"", "0 1200000 hh 0.000000 hello 0.000000"))
    assert(reco("swb") == Seq("hello world (a)", "hello world (b)"))
    assert(reco("swb-phones").head == "hh ah l ow w er l d (a)")
    assert(reco("analist") == Seq("a-0000001 0 4000 a", "a-0000002 4000 8000 a", "b-0000001 0 3200 b", "b-0000002 3200 6400 b"))
    assert(reco("reseg").head == "hello world (a)" && new FileLines(d + "/out/reseg.analist").head.matches("a +0 +8000 a.raw"))
    // reseg.analist lists each file whole (a from 0 to 8000 with a.raw), so decoding that list
    // again with --prefix d must give the same words back.
    val (_, again) = decode("1 = 0 :> " + hybrid(), "--decode", d + "/out/reseg.analist", "--prefix", d + "/")
    assert(words(again) == Seq("a:hello world", "b:hello world"))
    assert(fails(reco("xml")).contains("Unrecognized transcript format"))
    // A bare Reco2Meta followed by a HybridAlign with no align-transcript still yields the
    // recognized words, which shows that the transcript is handed on.
    val (_, out) = decode("1 = 0 :> " + hybrid() + " -> decode.Reco2Meta -> decode.HybridAlign(grammar=" + gram + ", dictionary=" + dict + ")")
    assert(words(out) == Seq("a:hello world", "b:hello world"))
  }

  test("Reco2Meta removes context and folds consecutive silences") {
    // The only pronunciation is the context-dependent unit a-b+c[3]; with remove-context only the
    // centre phone and its index, b[3], are written.
    write("cd.dict", "hello a-b+c[3]\n")
    decode("1 = 0 :> " + front + " -> decode.HybridAlign(align-transcript=" + write("cd.swb", "hello (a)\nhello (b)\n") + ", grammar=" + gram +
      ", dictionary=" + d + "/cd.dict, traceFlags=3) -> decode.Reco2Meta(write-transcript=p, write-format=swb-phones, remove-context=true, outdir=" + d + ")")
    assert(new FileLines(d + "/p").head == "b[3] (a)")
    decode(align("#silence #noise hello (a)\nhello (b)\n") + " -> decode.Reco2Meta(write-transcript=s, write-format=swb, remove-consecutive-sil=true, outdir=" + d + ")")
    assert(new FileLines(d + "/s").head == "#silence hello (a)")
  }

  test("ResegmentDecoderOutput cuts at long silences and repads") {
    // With sil as a silence word and a 0.05 s split threshold, the silences cut segment a into one
    // segment per word, named with a seven-digit counter and repadded with a </s> lasting
    // sil-padding, 0.36 to 0.38.
    val (_, out) = decode(align("sil hello sil world sil (a)\nhi (b)\n") +
      " -> decode.ResegmentDecoderOutput(sil-words='sil <s> </s>', split-threshold=0.05, repad=true, sil-padding=0.02)")
    val segs = out.head.segments
    assert(segs.map(s => s.name + " " + s.onebest.toDecOut(0f)) == Seq("a-0000001 hello(0.00,0.36) </s>(0.36,0.38)", "a-0000002 world(0.00,0.36) </s>(0.36,0.38)"))
    assert(math.abs(segs.head.start - 0.09f) < 1e-4 && math.abs(segs(1).end - 0.93f) < 1e-4)
    assert(fails(decode(align("hi (a)\nhi (b)\n") + " -> decode.ResegmentDecoderOutput(split-threshold=0.1, sil-padding=0.2)")._2.toList)
      .contains("sil-padding must be <= split-threshold"))
  }

  test("SegmentedFeatureFile2SegmentedFile gives the audio files with the decoded segments") {
    val (_, out) = decode("1 = 0 :> " + hybrid() + " -> decode.SegmentedFeatureFile2SegmentedFile")
    assert(out.asInstanceOf[Iterable[Any]].collect { case s: SegmentedFile => s.fn -> s.segments.head.isInstanceOf[RecoSegment] }.toList == Seq(a -> true, b -> true))
  }

  test("NNScore scores phones by the posteriors and words by their phones") {
    val (_, out) = decode(align("hello world (a)\nhi (b)\n") + " -> pron.NNScore")
    val g = out.head.segments.head.onebest
    val phones = g.events(phonesOnly).map(_.score)
    // The word hello is hh ah l ow, the four phones seen in the swb-phones output, so the word's
    // score is the mean of the first four phone scores.
    assert(phones.forall(_ < 0) && g.events(wordsOnly).head.score == phones.take(4).sum / 4)
  }
}
