/*
 * Rescores decoder lattices with an n-gram language model by running the external lattice-tool
 * once per batch, then reads its CTM output back into decoder outputs. startM writes the batch's
 * lattice paths to a list file and queues the job; collectorM must run after that job has written
 * its output file. It rebuilds each segment with the CTM transcript and drops segments the CTM
 * lacks. If any output ends up with no segments, the lookup is retried with ".cep" appended to
 * segment names.
 */
package decode

import scala.collection.Iterable

import Utils._
import corpus.Transcript
import fe.FEInfo

case class LatticeRescore(
  @arg(name = "lm",      help = "Grammar file in SRILM format [REQUIRED]") var lm: String = "",
  @arg(name = "order",   help = "Language model n-gram order [REQUIRED]") var order: Int = -1,
  @arg(name = "lm-weight", help = "Language model weight") var lmWeight: Float = 1,
  @arg(name = "word-penalty", help = "Word insertion penalty") var wordPenalty: Float = 0,
  @arg(name = "write-lattices", help = "If true, write out rescored lattices") var writeLattices: Boolean = false,
  @arg(name = "lattice-dir",    help = "Directory to store output lattices") var latticeDir: String = "rescored",
  @arg(name = "dictionary",     help = "Use probabilities in this dictionary") var dictionary: String = "",
  @arg(name = "pron-weight",    help = "Dictionary pronunciation probability scale factor") var pronWeight: Float = 0)
  (implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
extends Processor with ParallelProcessM[DecoderOutput, FEInfo, DecoderOutput] {

  override def startM(q: JobQ, in: Iterable[DecoderOutput], ii: Int, meta: FEInfo) {
    // Order and LM file are required; an order of -1 or an empty or missing LM path stops the
    // batch before any job is queued.
    assert(order != -1, "Must specify a language model order!")
    assert(lm != "" && s2f(lm).exists, "LM not specified or doesn't exist!")
    s2f(dir(ii)).mkdirs
    // The list file holds one lattice path per line, passed to lattice-tool as its input lattice
    // list.
    withPrintStream(ii, "scp") {
      f => in.foreach(i => i.segments.foreach(s => f.println(s.lattice)))
    }
    // The two commands differ only in the flags that write rescored HTK lattices to latticeDir.
    if (writeLattices) {
      s2f(latticeDir).mkdir
      q.add(jobName(ii),
        (s2path("%s -in-lattice-list %s -lm %s -order %d -output-ctm -read-htk -htk-lmscale %f -htk-wdpenalty %f -htk-prscale %f %s -viterbi-decode -write-htk -overwrite -out-lattice-dir %s > %s") %
          (exe("lattice-tool"), fn(ii, "scp"), lm, order, lmWeight, wordPenalty, pronWeight,
            (if (dictionary != "") "-dictionary " + dictionary else ""),
            latticeDir, fn(ii, "out"))))
    } else {
      q.add(jobName(ii),
        (s2path("%s -in-lattice-list %s -lm %s -order %d -output-ctm -read-htk -htk-lmscale %f -htk-wdpenalty %f -htk-prscale %f %s -viterbi-decode > %s") %
          (exe("lattice-tool"), fn(ii, "scp"), lm, order, lmWeight, wordPenalty, pronWeight,
            (if (dictionary != "") "-dictionary " + dictionary else ""),
            fn(ii, "out"))))
    }
  }

  override def collectorM(q: JobQ, in: Iterable[DecoderOutput], ii: Int, meta: FEInfo) = {
    val ctm = Transcript.CTM(fn(ii, "out"))
    // A segment keeps its input lattice when lattices aren't written, gets null when latticeDir is
    // empty, and otherwise points at its rescored file under latticeDir.
    var ret = Vector(meta -> in.map(sf => DecoderOutput(sf.fn, sf.segments.filter(s => ctm.isDefinedAt(s.name)).map(s => new RecoSegment(s.name, s.start, s.end, ctm(s.name), (if (!writeLattices) s.lattice else if (latticeDir == "") null else (s2path(latticeDir) / s.name + ".lat.gz")))), sf)))

    var empty = false
    // Any single output left with no segments marks the whole batch for retry.
    for ((_, itd) <- ret if !empty) {
      itd.foreach(dc => if (dc.segments.isEmpty) empty = true)
    }

    // CTM segment names may carry a ".cep" suffix
    if (empty) {
      log("WARN", "Segments for decoder outputs were empty. Adding \".cep\" to the end of the segment names and trying again.")
      empty = false
      ret = Vector(meta -> in.map(sf => DecoderOutput(sf.fn, sf.segments.filter(s => ctm.isDefinedAt(s.name + ".cep")).map(s => new RecoSegment(s.name, s.start, s.end, ctm(s.name + ".cep"), (if (!writeLattices) s.lattice else if (latticeDir == "") null else (s2path(latticeDir) / s.name + ".lat.gz")))), sf)))
    }

    for ((_, itd) <- ret if !empty) {
      itd.foreach(dc => if (dc.segments.isEmpty) empty = true)
    }
    // Fails if even suffixed names match nothing, printing an example CTM key.
    assert(!empty, s"ERROR: cannot match ctm segment names to DecoderOutput segment names.\n An example of one of the ctm segments is : ${ctm.keys.head}\n and a segment looks like this: ${ret.head._2.head.segments.head}")
    ret
  }
}
