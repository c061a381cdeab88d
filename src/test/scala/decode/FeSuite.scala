/*
 * Runs the front-end stages through one-pipe descriptors on an 8000 Hz tone. It checks cepstral
 * frame count and width, per-speaker normalisation, an NN forward pass worked by hand, and
 * NNScore's averages.
 */
package decode

import org.scalatest.funsuite.AnyFunSuite

import corpus.{PMLF, TransGraph, WMLF, phonesOnly, wordsOnly}
import fe._

class FeSuite extends AnyFunSuite {
  val f = new Fixture
  import f._
  val meta = FEInfo(8000, Map("a.raw" -> "s"), Map("s" -> Seq("a.raw")))
  /**
   * Runs the descriptor on one input and returns the first output of pipe 1.
   */
  def pipe(dproc: String, in: Any) = pipeline.runMetaPipeDescriptor(dproc, Vector(meta -> List(in)))(1).head._2.head

  test("CepFE gives 100 frames a second; Norm takes each speaker's means to zero") {
    // A 1 s tone at 8000 Hz with an 80-sample shift gives 100 frames of the 13 default cepstra.
    val cep = pipe("1 = 0 :> fe.CepFE", SegmentedFile(a, List(new Segment("a", 0, 1)))).asInstanceOf[SegmentedFeatureFile]
    assert(HTK.read(cep.fn).map(_.length).toSeq == Seq.fill(100)(13))
    val norm = pipe("1 = 0 :> fe.Norm", cep).asInstanceOf[SegmentedFeatureFile]
    val x = HTK.read(norm.fn)
    assert(x.length == 100 && (0 until 13).forall(k => math.abs(x.map(_(k)).sum / 100) < 1e-3) && norm.source == cep)
  }

  test("NN computes log posteriors of a two-layer net; a missing weights file is named") {
    val w = write("two.weights", "labels x y\nlayer linear\n1 0 0\n0 2 1\nlayer softmax\n1 0 0\n0 1 0\n")
    HTK.write(d + "/in.feat", Seq(Array(1f, 0.5f)), HTK.USER)
    val in = new SegmentedFeatureFile(d + "/in.feat", List(new Segment("u", 0, 0.01f)), SegmentedFile(a, Nil))
    val out = pipe("1 = 0 :> fe.NN(weights=" + w + ")", in).asInstanceOf[Posteriors]
    // By hand: input (1, 0.5) becomes (1, 2) through the linear layer and stays so through the
    // identity softmax rows, so outputs are 1 - lse and 2 - lse.
    val lse = 2 + math.log(1 + math.exp(-1))
    assert(out.labels == Seq("x", "y") && HTK.read(out.fn)(0).zip(Seq(1 - lse, 2 - lse)).forall(p => math.abs(p._1 - p._2) < 1e-5))
    assert(fails(pipe("1 = 0 :> fe.NN(weights=" + d + "/nowhere)", in)).contains("NN weights file not found: " + d + "/nowhere"))
  }

  test("NNScore: a phone's mean log posterior over its frames, a word's mean over its phones") {
    // Two frames per phone: x averages column x over frames 0 and 1, (-1 - 3) / 2 = -2; y averages
    // column y over frames 2 and 3, -7; the word averages them to -4.5.
    HTK.write(d + "/p.post", Seq(Array(-1f, -2f), Array(-3f, -4f), Array(-0.5f, -6f), Array(-0.7f, -8f)), HTK.USER)
    val post = new Posteriors(d + "/p.post", Nil, SegmentedFile(a, Nil), Seq("x", "y"))
    val g = TransGraph(Seq((0.0, 0.04, "w", 0f, WMLF(0)), (0.0, 0.02, "x", 0f, PMLF(0)), (0.02, 0.04, "y", 0f, PMLF(0))))
    val out = pipe("1 = 0 :> pron.NNScore", DecoderOutput(a, List(RecoSegment("u", 0, 0.04f, g, null)), post)).asInstanceOf[DecoderOutput]
    val scored = out.segments.head.onebest
    assert(scored.events(phonesOnly).map(_.score) == Seq(-2f, -7f) && scored.events(wordsOnly).map(_.score) == Seq(-4.5f))
  }
}
