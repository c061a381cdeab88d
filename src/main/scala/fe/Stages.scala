/*
 * Turns audio into HTK feature files through a chain of per-file front ends. Audio reads samples
 * and computes log mel filterbank energies, and HTK writes and reads the frames. SPFE, CepFE, Norm
 * and NN each read one file's input and write a new file named after the root audio file. PerFile
 * runs doitM on each file as the parts are collected. Norm's doitM looks up per-speaker sums that
 * its startM builds in a shared map, so that pass must come first. NN parses its weights lazily
 * and writes log posteriors labelled by phone.
 */
package fe

import java.io._
import java.nio.{ByteBuffer, ByteOrder}

import scala.collection.mutable
import Utils._

/** HTK parameter files: a 12-byte big-endian header, then the frames as floats; 10 ms frames. */
object HTK {
  /**
   * Values for the header's parameter-kind field; read skips that field, so they only label the
   * files written.
   */
  val FBANK = 7
  val MFCC = 6
  val USER = 9

  /**
   * Header: frame count, frame period 100000 for the 10 ms frames, bytes per frame taken from the
   * first frame, then kind; then every float big-endian. An empty frame list gives a zero-size
   * header and no data.
   */
  def write(fn: String, frames: Seq[Array[Float]], kind: Int): Unit = {
    val out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fn)))
    try {
      out.writeInt(frames.length); out.writeInt(100000)
      out.writeShort(4 * frames.headOption.map(_.length).getOrElse(0)); out.writeShort(kind)
      frames.foreach(_.foreach(out.writeFloat))
    } finally out.close()
  }

  /**
   * Reads the count and byte size, skipping period and kind, then fills n rows of size/4 floats; a
   * header of 100 frames and 52 bytes gives 100 rows of 13.
   */
  def read(fn: String): Array[Array[Float]] = {
    val in = new DataInputStream(new BufferedInputStream(new FileInputStream(fn)))
    try {
      val n = in.readInt(); in.readInt()
      val dim = in.readShort() / 4; in.readShort()
      Array.fill(n, dim)(in.readFloat())
    } finally in.close()
  }
}

/** Audio samples: a WAV file's data chunk, or 16-bit little-endian raw samples. */
object Audio {
  /**
   * A RIFF file is walked chunk by chunk from byte 12, each step skipping an 8-byte header plus
   * its little-endian size, until the data chunk, whose size (capped at the file length) bounds
   * the samples. Any other file is all samples, so 16000 raw bytes give 8000 samples; an odd
   * trailing byte is dropped.
   */
  def read(fn: String): Array[Float] = {
    val b = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(fn))
    val bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
    var (off, len) = (0, b.length)
    if (len >= 12 && new String(b, 0, 4, "ASCII") == "RIFF") {
      off = 12
      while (off + 8 <= b.length && new String(b, off, 4, "ASCII") != "data") off += 8 + bb.getInt(off + 4)
      len = math.min(b.length, off + 8 + bb.getInt(off + 4))
      off += 8
    }
    Array.tabulate((len - off) / 2)(i => bb.getShort(off + 2 * i).toFloat)
  }

  /**
   * In-place radix-2 FFT of a real signal: re needs a power-of-two length and is overwritten. The
   * first loop reorders by bit-reversed index, then butterflies of width 2, 4, up to n combine
   * halves. Returns |X(k)|^2 for the n/2 + 1 bins up to Nyquist.
   */
  private def power(re: Array[Double]): Array[Double] = {
    val n = re.length
    val im = new Array[Double](n)
    var j = 0
    for (i <- 1 until n) {
      var bit = n >> 1
      // Steps j as a bit-reversed counter: clear the carried top bits, then set the next one.
      while ((j & bit) != 0) { j ^= bit; bit >>= 1 }
      j ^= bit
      if (i < j) { val t = re(i); re(i) = re(j); re(j) = t }
    }
    var len = 2
    while (len <= n) {
      for (i <- 0 until n by len; k <- 0 until len / 2) {
        val (wr, wi) = (math.cos(-2 * math.Pi * k / len), math.sin(-2 * math.Pi * k / len))
        val (a, b) = (i + k, i + k + len / 2)
        val (xr, xi) = (re(b) * wr - im(b) * wi, re(b) * wi + im(b) * wr)
        re(b) = re(a) - xr; im(b) = im(a) - xi; re(a) += xr; im(a) += xi
      }
      len *= 2
    }
    Array.tabulate(n / 2 + 1)(k => re(k) * re(k) + im(k) * im(k))
  }

  /** Log mel filterbank energies of 25 ms Hamming windows every 10 ms. */
  def fbank(x: Array[Float], srate: Float, chans: Int): Seq[Array[Float]] = {
    // At 8000 Hz: shift 80 samples, window 200, and nfft rounds up to 256, giving 129 power bins.
    val (shift, win) = (math.round(srate / 100), math.round(srate * 0.025f))
    var nfft = 1
    while (nfft < win) nfft *= 2
    def mel(f: Double) = 1127 * math.log(1 + f / 700)
    val top = mel(srate / 2.0)
    // Each bin's mel value, scaled so 0 Hz is 0 and Nyquist is chans + 1; channel c is a triangle
    // peaking at c + 1 and falling to zero one unit either side, so neighbours overlap by half.
    val binMel = Array.tabulate(nfft / 2 + 1)(k => mel(k * srate.toDouble / nfft) / top * (chans + 1))
    // Samples outside the signal read as zero, so the last windows and sample 0's pre-emphasis
    // need no special case.
    def sample(i: Int) = if (i >= 0 && i < x.length) x(i).toDouble else 0.0
    (0 until x.length / shift).map { t =>
      val s = t * shift
      // Pre-emphasis by 0.97 and a Hamming window over win samples, zero-padded up to nfft.
      val p = power(Array.tabulate(nfft)(i => if (i >= win) 0.0 else
        (sample(s + i) - 0.97 * sample(s + i - 1)) * (0.54 - 0.46 * math.cos(2 * math.Pi * i / (win - 1)))))
      Array.tabulate(chans) { c =>
        val e = binMel.indices.map(k => p(k) * math.max(0.0, 1 - math.abs(binMel(k) - (c + 1)))).sum
        // The 1e-10 floor keeps the log finite for channels with no energy.
        math.log(math.max(e, 1e-10)).toFloat
      }
    }
  }
}

/** A front end whose outputs are made file by file when the parts are collected. */
trait PerFile[In, Out] extends FE[In, Out] {
  def startM(q: JobQ, in: Iterable[In], ii: Int, meta: FEInfo): Unit = {}
  /**
   * toList forces every doitM now, so the output files exist when the part is returned.
   */
  def collectorM(q: JobQ, in: Iterable[In], ii: Int, meta: FEInfo): Vector[(FEInfo, Iterable[Out])] =
    Vector(meta -> in.map(doitM(_, meta)).toList)
  /**
   * Output path: dir plus the root audio file's name without its last extension, so root a.raw
   * with .cep gives dir/a.cep.
   */
  def out(f: Segmented, ext: String): String = dir / new File(f.root.fn).getName.replaceFirst("\\.[^.]*$", "") + ext
}

/** Audio to log mel filterbank features. */
case class SPFE(@arg(name = "num-chans", help = "Number of mel filterbank channels") var numChans: Int = 24)
               (implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
  extends PerFile[SegmentedFile, SegmentedFeatureFile] {
  def doitM(f: SegmentedFile, m: FEInfo): SegmentedFeatureFile = {
    HTK.write(out(f, ".fbank"), Audio.fbank(Audio.read(f.fn), m.srate, numChans), HTK.FBANK)
    new SegmentedFeatureFile(out(f, ".fbank"), f.segments, f)
  }
}

/** Audio to cepstra: the DCT of the log mel filterbank. */
case class CepFE(@arg(name = "num-chans", help = "Number of mel filterbank channels") var numChans: Int = 24,
                 @arg(name = "num-ceps", help = "Number of cepstra, c0 included") var numCeps: Int = 13)
                (implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
  extends PerFile[SegmentedFile, SegmentedFeatureFile] {
  def doitM(f: SegmentedFile, m: FEInfo): SegmentedFeatureFile = {
    // Per frame, a DCT-II of the log filterbank scaled by sqrt(2/numChans), keeping coefficients 0
    // until numCeps; by default 24 channels become 13 cepstra.
    val ceps = Audio.fbank(Audio.read(f.fn), m.srate, numChans).map(fb => Array.tabulate(numCeps)(i =>
      (math.sqrt(2.0 / numChans) * fb.indices.map(j => fb(j) * math.cos(math.Pi * i * (j + 0.5) / numChans)).sum).toFloat))
    HTK.write(out(f, ".cep"), ceps, HTK.MFCC)
    new SegmentedFeatureFile(out(f, ".cep"), f.segments, f)
  }
}

/** Mean and variance normalisation over the frames of each speaker's segments. */
case class Norm()(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
  extends PerFile[SegmentedFeatureFile, SegmentedFeatureFile] {
  /**
   * Per speaker: per-dimension sums, sums of squares, and a one-element frame count held in an
   * array so it can grow in place. Never cleared, so it accumulates over every startM call on this
   * instance.
   */
  private val stats = mutable.Map[String, (Array[Double], Array[Double], Array[Long])]()

  /**
   * Speaker by the root file's base name through file2spk; an unlisted file is its own speaker.
   */
  private def speaker(f: Segmented, m: FEInfo) = { val b = new File(f.root.fn).getName; m.file2spk.getOrElse(b, b) }

  override def startM(q: JobQ, in: Iterable[SegmentedFeatureFile], ii: Int, meta: FEInfo): Unit =
    for (f <- in) {
      val x = HTK.read(f.fn)
      // Frames inside the segments: seconds times frate, rounded, end capped at the file length;
      // distinct stops overlapping segments counting a frame twice. A 0 to 1 s segment at 100
      // frames a second gives frames 0 to 99.
      val frames = f.segments.flatMap(s => math.round(s.start * meta.frate) until math.min(math.round(s.end * meta.frate), x.length)).distinct
      val dim = if (x.isEmpty) 0 else x(0).length
      val (sum, sq, n) = stats.getOrElseUpdate(speaker(f, meta), (new Array(dim), new Array(dim), Array(0L)))
      for (t <- frames; d <- 0 until dim) { sum(d) += x(t)(d); sq(d) += x(t)(d) * x(t)(d) }
      n(0) += frames.length
    }

  def doitM(f: SegmentedFeatureFile, m: FEInfo): SegmentedFeatureFile = {
    // Fails if startM never saw a file of this speaker. max(n, 1) gives a speaker with no frames
    // mean 0, and the 1e-10 variance floor keeps sd above zero.
    val (sum, sq, n) = stats(speaker(f, m))
    val mean = sum.map(_ / math.max(n(0), 1))
    val sd = sq.indices.map(d => math.sqrt(math.max(sq(d) / math.max(n(0), 1) - mean(d) * mean(d), 1e-10)))
    // Every frame of the file is normalised, including frames outside the segments that fed the
    // statistics.
    HTK.write(out(f, ".norm"), HTK.read(f.fn).toSeq.map(x => Array.tabulate(x.length)(d => ((x(d) - mean(d)) / sd(d)).toFloat)), HTK.USER)
    new SegmentedFeatureFile(out(f, ".norm"), f.segments, f)
  }
}

/** An MLP forward pass: per-frame log posteriors of the phones the weights file names. */
case class NN(@arg(name = "weights", help = "MLP weights: a 'labels' line, then 'layer <activation>' blocks of 'weights... bias' rows")
              var weights: String = "")
             (implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
  extends PerFile[SegmentedFeatureFile, SegmentedFeatureFile] {
  /**
   * Parsed on first use, so a missing file fails only when NN first runs. Blank and # lines are
   * skipped; 'labels' sets the output names, a later one replacing it; 'layer act' opens a layer;
   * any other line is a numeric row for the last opened layer, so a row before any layer line
   * fails.
   */
  lazy val (labels, layers) = {
    if (!s2f(weights).exists) throw Fatal("ERROR: NN weights file not found: " + weights)
    var labels = Seq[String]()
    val layers = mutable.ArrayBuffer[(String, mutable.ArrayBuffer[Array[Double]])]()
    for (l <- new FileLines(weights); f = l.trim.split("\\s+") if f(0).nonEmpty && !f(0).startsWith("#")) f(0) match {
      case "labels" => labels = f.tail.toSeq
      case "layer" => layers += (f(1) -> mutable.ArrayBuffer())
      case _ => layers.last._2 += f.map(_.toDouble)
    }
    (labels, layers.toSeq)
  }

  def forward(x: Array[Float]): Array[Float] = layers.foldLeft(x.map(_.toDouble)) { case (in, (act, w)) =>
    // A row is one weight per input, then its bias as the last value; input (1, 0.5) through rows
    // [1 0 0] and [0 2 1] gives (1, 2).
    val z = w.map(r => in.indices.map(j => r(j) * in(j)).sum + r.last).toArray
    act match {
      case "sigmoid" => z.map(v => 1 / (1 + math.exp(-v)))
      case "tanh" => z.map(math.tanh)
      case "relu" => z.map(math.max(_, 0.0))
      // Log-softmax: subtract the log-sum-exp, taken around the max to avoid overflow; (1, 2)
      // gives (1 - lse, 2 - lse) with lse = 2 + ln(1 + e^-1). An unknown activation name leaves
      // the layer linear.
      case "softmax" => val lse = z.max + math.log(z.map(v => math.exp(v - z.max)).sum); z.map(_ - lse)
      case _ => z
    }
  }.map(_.toFloat)

  def doitM(f: SegmentedFeatureFile, m: FEInfo): SegmentedFeatureFile = {
    HTK.write(out(f, ".post"), HTK.read(f.fn).toSeq.map(forward), HTK.USER)
    // The labels travel with the output so NNScore can find each phone's column.
    new Posteriors(out(f, ".post"), f.segments, f, labels)
  }
}

/** NN under its second name. */
class NNBatch(weights: String = "")(implicit log: Log, tmpdir: Arg[String], Qfactory: JobQFactory) extends NN(weights)
