/*
 * Checks the lattice stages on lattices HybridDecode writes for the fixture's tones:
 * LatticeRescore, PosteriorDecode, GenerateNBest with NBestOptimize2, and WER. It also covers
 * their required options and the files left in their working directories.
 */
package decode

import org.scalatest.funsuite.AnyFunSuite

import Utils._
import corpus.{TransGraph, wordsOnly}
import fe.FEInfo

class LatticeSuite extends AnyFunSuite {
  val f = new Fixture
  import f._
  /**
   * A unigram LM favouring hi at -0.1 over hello at -2, which turns hello world into hi world on
   * rescoring.
   */
  val hi = write("hi.arpa", "\\data\\\nngram 1=5\n\n\\1-grams:\n-1 <s> 0\n-1 </s>\n-2 hello 0\n-0.1 hi 0\n-0.5 world 0\n\n\\end\\\n")
  /**
   * Prefix that decodes and writes lattices to d/n, ending in an arrow for the stage under test;
   * tests using the same name share those lattices.
   */
  def lattices(n: String, grammar: String = gram) = "1 = 0 :> " + hybrid(", lattice-dir=" + d + "/" + n, grammar) + " -> "

  test("LatticeRescore: the LM's best path, rescored lattices written, order and lm required") {
    val (_, out) = decode(lattices("l1") + "decode.LatticeRescore(lm=" + hi + ", order=1, write-lattices=true, lattice-dir=" + d + "/resc)")
    assert(words(out) == Seq("a:hi world", "b:hi world"))
    assert(out.head.segments.head.lattice == d + "/resc/a.lat.gz" && s2f(d + "/resc/a.lat.gz").exists)
    // Without write-lattices the segment keeps pointing at its input lattice.
    assert(decode(lattices("l1") + "decode.LatticeRescore(lm=" + hi + ", order=1)")._2.head.segments.head.lattice == d + "/l1/a.lat.gz")
    assert(fails(decode(lattices("l1") + "decode.LatticeRescore(lm=" + hi + ")")).contains("Must specify a language model order!"))
    assert(fails(decode(lattices("l1") + "decode.LatticeRescore(lm=nothing, order=1)")).contains("LM not specified or doesn't exist!"))
  }

  test("LatticeRescore retries segment names with .cep") {
    // UTTERANCE is x.cep while the segment is named x, so the rescorer adds .cep to match and logs
    // that it did.
    val lat = write("x.lat", "VERSION=1.0\nUTTERANCE=x.cep\nI=0 t=0.0\nI=1 t=0.5\nJ=0 S=0 E=1 W=hi a=-1 l=0\n")
    val in = Vector(FEInfo(8000, Map(), Map()) -> List(DecoderOutput("x.raw", List(RecoSegment("x", 0, 0.5f, TransGraph(Nil), lat)), null)))
    val log = logged {
      val out = pipeline.runMetaPipeDescriptor("1 = 0 :> decode.LatticeRescore(lm=" + hi + ", order=1)", in)
      assert(words(out(1).head._2.asInstanceOf[Iterable[DecoderOutput]]) == Seq("x:hi"))
    }
    assert(log.contains("Adding \".cep\""))
  }

  test("PosteriorDecode decodes the lattices its rescoring wrote") {
    val (_, out) = decode(lattices("l2") + "decode.PosteriorDecode(lm=" + hi + ", order=1)")
    assert(words(out) == Seq("a:hi world", "b:hi world"))
    assert(new FileLines(latest("PosteriorDecode") / "0" / "scp2").head == latest("PosteriorDecode") / "0" / "lattices" / "a.lat.gz")
    // hello world takes two arcs and hi one, with no log probabilities.
    val g = write("short.slf", "VERSION=1.0\nI=0 W=!NULL\nI=1 W=hello\nI=2 W=world\nI=3 W=hi\nI=4 W=!NULL\n" +
      "J=0 S=0 E=1\nJ=1 S=1 E=2\nJ=2 S=2 E=4\nJ=3 S=0 E=3\nJ=4 S=3 E=4\n")
    def posterior(penalty: String) = words(decode(lattices("l2", g) + "decode.PosteriorDecode(lm=" + arpa + ", order=1, posterior-scale=1" + penalty + ")")._2)
    // With no penalty the arpa LM picks hello world; a penalty of -5 per word lets one-word hi
    // win.
    assert(posterior("") == Seq("a:hello world", "b:hello world") && posterior(", word-penalty=-5") == Seq("a:hi", "b:hi"))
  }

  test("GenerateNBest then NBestOptimize2 logs the optimizer's result; a reference is required") {
    val log = logged(decode(lattices("l3") + "decode.GenerateNBest(lm=" + arpa + ", order=1, num-lists=3) -> decode.NBestOptimize2(reference-transcript=" + ref + ")"))
    assert(log.contains("OUT-NBEST: best error: 1 / 4 words"))
    assert(new FileLines(latest("NBestOptimize2") / "nbestLists" / "a.nbest").head.endsWith(" 2 hello world"))
    s2f(d / "nb").mkdirs()
    decode(lattices("l4") + "decode.GenerateNBest(lm=" + arpa + ", order=1, nbest-dir=" + d / "nb" + ") -> decode.NBestOptimize2(reference-transcript=" + ref + ")")
    assert(new FileLines(latest("NBestOptimize2") / "nbestList.txt").map(_.split("/").last).toList == List("a.nbest", "b.nbest"))
    assert(fails(decode(lattices("l3") + "decode.GenerateNBest(lm=" + arpa + ", order=1) -> decode.NBestOptimize2")).contains("Must specify a reference transcript!"))
  }

  test("WER scores the hypotheses in each mode") {
    val log = logged(decode("1 = 0 :> " + hybrid() + " -> decode.WER(reference-transcript=" + ref + ")"))
    // b comes out hello world against reference hi world: one substitution in four words is 25%
    // error, and one of two sentences is wrong.
    assert(log.contains("SCORE: | Sum/Avg |     2     4 |  75.0  25.0   0.0   0.0  25.0  50.0 |"))
    def hyp(mode: String) = { decode("1 = 0 :> " + hybrid() + " -> decode.WER(transcript-only=true" + mode + ")"); new FileLines(latest("WER") / "hyp").head }
    // transcript-only writes hyp without scoring; only remove-punctuation keeps the <s> and </s>
    // markers.
    assert(hyp("") == "hello world (a)" && hyp(", no-sil=true") == "hello world (a)" && hyp(", remove-punctuation=true") == "<s> hello world </s> (a)")
    assert(!s2f(latest("WER") / "hyp.sys").exists)
  }
}
