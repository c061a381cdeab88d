/*
 * Writes the inputs the decode suites share into a fresh temporary directory: two raw tones, a
 * speaker map, a dictionary, an SLF grammar, NN weights, a models directory, a unigram LM and a
 * reference. It also builds descriptor strings and small helpers around them. Each suite makes its
 * own Fixture, so runs never share files.
 */
package decode

import java.nio.file.Files

import Utils._
import corpus.LTS
import fe.FEInfo

/** Small inputs made on the fly: two tones, a dictionary, an SLF grammar, NN weights, models, an LM. */
class Fixture {
  val d: String = Files.createTempDirectory("decode").toString
  def write(name: String, text: String): String = { withPrint(d / name)(_.print(text)); d / name }

  /**
   * Raw 16-bit little-endian samples at 8000 Hz, amplitude 3000, the form Audio.read takes when
   * there is no RIFF header.
   */
  def tone(name: String, secs: Double, hz: Double): String = {
    val b = java.nio.ByteBuffer.allocate((secs * 8000).toInt * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    for (i <- 0 until (secs * 8000).toInt) b.putShort((3000 * math.sin(2 * math.Pi * hz * i / 8000)).toShort)
    Files.write(java.nio.file.Paths.get(d / name), b.array()); d / name
  }

  val a = tone("a.raw", 1.0, 440)
  val b = tone("b.raw", 0.8, 300)
  val list = write("list", a + "\n" + b + "\n")
  val spk = write("spk", "s1 a.raw b.raw\n")
  val dict = write("dict", "hello hh ah l ow\nworld w er l d\nhi hh ay\n")
  /**
   * Paths hello world and hi world between !NULL start and end nodes, l giving each arc's log
   * probability.
   */
  val gram = write("gram.slf", "VERSION=1.0\nI=0 W=!NULL\nI=1 W=hello\nI=2 W=hi\nI=3 W=world\nI=4 W=!NULL\n" +
    "J=0 S=0 E=1 l=-0.5\nJ=1 S=0 E=2 l=-1.0\nJ=2 S=1 E=3 l=-0.2\nJ=3 S=2 E=3 l=-0.2\nJ=4 S=3 E=4\n")
  /**
   * One softmax layer of nine rows, one per label: row r weights input r by 1 with bias 0, sized
   * for the 13 cepstra CepFE makes by default.
   */
  val weights = write("nn.weights", "labels sil hh ah l ow w er d ay\nlayer softmax\n" +
    (0 until 9).map(r => (0 until 13).map(j => if (j == r) "1" else "0").mkString(" ") + " 0").mkString("\n") + "\n")
  val models = { s2f(d / "models").mkdirs(); for (f <- Seq("hmmdefs", "macros")) write("models/" + f, "~h\n")
    write("models/hmmlist", "sil\nhh\nah\nl\now\nw\ner\nd\nay\n"); d / "models" }
  val arpa = write("lm.arpa", "\\data\\\nngram 1=5\n\n\\1-grams:\n-1 <s> 0\n-1 </s>\n-0.3 hello 0\n-2 hi 0\n-0.5 world 0\n\n\\end\\\n")
  val ref = write("ref.swb", "hello world (a)\nhi world (b)\n")

  /**
   * Split into two parts, then cepstra, normalisation and posteriors; hybrid also passes the
   * grammar as the lm.
   */
  val front = "decode.Splitter(parts=2) -> fe.CepFE -> fe.Norm -> fe.NN(weights=" + weights + ")"
  def hybrid(extra: String = "", grammar: String = gram) = front + " -> decode.HybridDecode(grammar=" + grammar + ", lm=" + grammar + ", dictionary=" + dict + extra + ")"

  /** A DecodeDriver working under this fixture's folder. */
  def pipeline: DecodeDriver = { val dd = DecodeDriver(); dd.tmpdir.value = d / "tmp"; dd }

  /** Runs a descriptor through DecodeDriver and returns the chosen pipe's outputs. */
  def decode(dproc: String, args: String*): (FEInfo, Iterable[DecoderOutput]) =
    DecodeDriver().start(Array("--decode", list, "--tmpdir", d / "tmp", "--decprocess", dproc) ++ args)

  /** The newest working directory of a stage. */
  def latest(stage: String): String =
    // The stage's working directory with the highest numeric suffix after stage-.
    new java.io.File(d, "tmp").listFiles.filter(_.getName.startsWith(stage + "-")).maxBy(_.getName.drop(stage.length + 1).toInt).getPath

  def logged(body: => Any): String = { val b = new java.io.ByteArrayOutputStream; Console.withErr(b)(body); b.toString }
  /**
   * The message of whatever the body throws; intercept fails the test if it throws nothing.
   */
  def fails(body: => Any): String = org.scalatest.Assertions.intercept[Throwable](body).getMessage

  def words(out: Iterable[DecoderOutput]): Seq[String] =
    out.toSeq.flatMap(_.segments.map(s => s.name + ":" + s.onebest.toSWB(corpus.wordsOnly)))
}

/** Spells a word letter by letter. */
class SpellLTS extends LTS {
  /**
   * One pronunciation, one phone per character, so world becomes w o r l d.
   */
  def process(word: String): List[Array[String]] = List(word.toArray.map(_.toString))
}
