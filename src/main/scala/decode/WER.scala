/*
 * Scores decoder outputs by merging every batch and writing one SWB hypothesis line per output,
 * then optionally running sclite against the reference transcript. The flags choose the line
 * format and whether scoring runs, and combine hands back its input unchanged.
 */
package decode
import Utils._

case class WER(
  @arg(name="reference-transcript", help="SWB formatted reference transcript for scoring") var referenceTranscript: String = "",
  @arg(name="no-sil", help="Don't score the <s> and </s> (must not have it in the ref transcript).") var noSil: Boolean = false,
  @arg(name="transcript-only", help="If true, only generated asr transcript, do not run sclite") var transcriptOnly: Boolean = false,
  @arg(name="remove-punctuation", help="Remove punctuation from hypothesized transcript") var removePunctuation: Boolean = false)(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory) 
extends Combiner[DecoderOutput] {

  private def unixPath(path: String) = path.replace("\\", "/")
  /**
   * Backslashes become forward slashes before paths go on the sclite command line.
   */
  private def cmd(hyp: String, ref: String, dir: String) = 
    sprintf("%s -f 0 -i swb -l 132 -h %s -r %s -o all dtl -O %s", exe("sclite"), 
            unixPath(hyp), unixPath(ref), unixPath(dir))

  def combine(q: JobQ, aggregate: Vector[Iterable[DecoderOutput]]): Vector[Iterable[DecoderOutput]] = {
    s2f(dir).mkdirs
    // Needs at least one batch, because reduceLeft throws on an empty Vector.
    val in: Iterable[DecoderOutput] = aggregate reduceLeft { _ ++ _ }
    withPrintStream("hyp"){ f => 
      in foreach { sf =>
        // Punctuation removal wins over noSil when both are set.
        if (removePunctuation) f.println(sf.hackedToSWB)
        else if (noSil) f.println(sf.toSWBnoSil)
        else f.println(sf.toSWB)
      }
    }

    if (! transcriptOnly) {
      q.runNow(jobName, cmd(fn("hyp"), referenceTranscript, dir)) 
      // Each line of sclite's hyp.sys summary is logged under SCORE.
      new FileLines(fn("hyp.sys")) foreach { l => log("SCORE", l.trim()) }
    }
    aggregate
  }
}
