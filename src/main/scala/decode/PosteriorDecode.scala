/*
 * Runs language-model lattice rescoring and posterior decoding as one batch job per chunk, then
 * reads the results back into decoder outputs. For each chunk, startM writes two lattice lists
 * (the input lattices and their paths inside the chunk's lattices directory) and queues one job
 * that runs lattice-tool twice. collectorM later parses that job's CTM output. The two methods
 * share data only through files named by fn(ii, ...), so collectorM depends on the queued job
 * having finished.
 */
package decode

import Utils._

case class PosteriorDecode(
  @arg(name = "lm", help = "Grammar file in SRILM format [REQUIRED]")
  var lm: String = "",
  @arg(name = "order", help = "Language model n-gram order [REQUIRED]")
  var order: Int = 3,
  @arg(name = "lm-weight", help = "Language model weight")
  var lmWeight: Float = 1.0f,
  @arg(name = "word-penalty", help = "Word insertion penalty")
  var wordPenalty: Float = 0.0f,
  @arg(name = "posterior-scale", help = "Posterior scaling factor")
  var posteriorScale: Float = 10.0f)(implicit
  val log: Log,
  val tmpdir: Arg[String],
  val Qfactory: JobQFactory)
extends Processor
with ParallelProcessM[
  DecoderOutput, fe.FEInfo,
  DecoderOutput] {
  import corpus._

  /**
   * Keeps only the file name without its ".lat.gz" suffix, e.g. "a/b/utt1.lat.gz" gives "utt1". A
   * path that doesn't match throws a MatchError in base.
   */
  val Base = "^.*/(.*)\\.lat\\.gz$".r
  def base(fn: String) = fn match { case Base(bf) => bf }

  def startM(q: JobQ, in: Iterable[DecoderOutput], ii: Int, meta: fe.FEInfo) {
    dir(ii).mkdirs()
    (dir(ii) / "lattices").mkdirs()
    withPrintStream(ii, "scp") { f =>
      in.foreach(_.segments.foreach { s =>
        f.println(s.lattice)
      })
    }
    withPrintStream(ii, "scp2") { f =>
      in.foreach(_.segments.foreach { s =>
        // Rebuilds each lattice's path inside the lattices directory from its base name, in the
        // same order as scp, as input to the posterior-decoding pass.
        f.println(fn(ii, "lattices") / base(s.lattice) + ".lat.gz")
      })
    }
    // first rescore the lattices with the LM, then posterior-decode the rescored lattices
    q.add(
      jobName(ii),
      "%s -in-lattice-list %s -lm %s -order %d -output-ctm -read-htk -htk-lmscale %f -htk-wdpenalty %f -out-lattice-dir %s" % Seq(
        exe("lattice-tool"),
        fn(ii, "scp"),
        lm, order,
        lmWeight,
        wordPenalty,
        fn(ii, "lattices")),
      "%s -in-lattice-list %s -posterior-decode -compute-posteriors -read-htk -output-ctm -posterior-scale %f > %s" % Seq(
        exe("lattice-tool"),
        fn(ii, "scp2"),
        posteriorScale,
        fn(ii, "out")))
  }

  /**
   * Segments with no CTM entry are dropped instead of failing, so ctm(s.name) is only called for
   * names the transcript contains.
   */
  def collectorM(q: JobQ, in: Iterable[DecoderOutput], ii: Int, meta: fe.FEInfo) = {
    val ctm = Transcript.CTM(fn(ii, "out"))
    Vector(meta -> in.map { sf =>
      DecoderOutput(
        sf.fn,
        sf.segments.filter { s => ctm.isDefinedAt(s.name) }.
          map(s => RecoSegment(s.name, s.start, s.end, ctm(s.name), s.lattice)), sf)
    })
  }
}
