/*
 * Turns the hybrid decoder into a forced aligner: rather than searching freely, each utterance is
 * decoded against its own transcript. For each FEInfo, additionalOptions writes that transcript to
 * the job's "trans" file and returns decoder flags pointing at it. The words override builds the
 * word set from the same transcript. checkPrereqs requires a grammar and a dictionary before
 * running, and the companion apply builds instances with named defaults.
 */
package decode

import Utils._
import corpus._
import fe.FEInfo

import scala.collection.mutable.{Set => MSet, HashMap}

/**
  * A forced aligner, built on top of the hybrid decoder.
  */
class HybridAlign(
  @arg(name = "opt-sil", help = "Allow optional silence between words")
  var optSil: Boolean = false,
  @arg(name = "align-transcript", help = "Force align input against this set of transcripts")
  var alignTranscript: String = "",
  @arg(name = "transcript-format", help = "Format of align-transcript")
  var transcriptFormat: String = "swb",
  _grammar: String = "", _lm: String = "",
  _lmWeight: Float = 1.0f, _beamThreshold: Float = 400.0f, _processDictionary: Boolean = true,
  _dictionary: String = "", _ltsClass: String = "", _wordPenalty: Float = 0.0f,
  _phonePenalty: Float = 0.0f, _latticeDir: String = "", _traceFlags: Int = 1,
  _gcFrequency: Int = 500, nOutput: Int = 50)(
  implicit log: Log, tmpdir: Arg[String], Qfactory: JobQFactory)
    extends HybridDecode(
      _grammar, _lm, _lmWeight, _beamThreshold,
      _processDictionary, _dictionary, _ltsClass, _wordPenalty,
      _phonePenalty, _latticeDir, _traceFlags, _gcFrequency)
    with AlignTranscript with NumberTransliteration
{
  /**
   * Each instance gets its own empty mutable map, so symbol entries added by one aligner are not
   * seen by another.
   */
  override val symbolMap = HashMap[String, String]()

  /**
   * The transcript is written to the job's fn("trans") before the flag naming that path is returned,
   * so the file exists once these options are used. " -unkmodel" is added only when ltsClass is empty.
   */
  override def additionalOptions(m: FEInfo, fn: String => String): String = {
    val trans = transcript(m)

    trans.writeSWB(fn("trans"))

    // For example, with optSil true and ltsClass "", the result is "-align <trans path> -optsil
    // -unkmodel".
    s"-align ${fn("trans")}" +
      (if(optSil) " -optsil" else "") +
      (if(ltsClass == "") " -unkmodel" else "")
  }

  override def checkPrereqs {
    // A failed check throws AssertionError; an empty lm is allowed here.
    assert(grammar != "" && dictionary != "", s"ERROR: Either the grammar or dictionary are not specified")
  }

  override def words(m: FEInfo): MSet[String] = {
    // The word set comes from the same transcript that additionalOptions writes for this
    // utterance.
    val trans = transcript(m)
    trans.words
  }
}

object HybridAlign extends Serializable {
  def apply(
    optSil:       Boolean                       = false,
    alignTranscript:  String                    = "",
    transcriptFormat: String                    = "swb",
    grammar:          String                    = "",
    lm:               String                    = "",
    lmWeight:         Float                     = 1.0f,
    beamThreshold:    Float                     = 400.0f,
    processDictionary:Boolean                   = true,
    dictionary:       String                    = "",
    ltsClass:         String                    = "",
    wordPenalty:      Float                     = 0.0f,
    phonePenalty:     Float                     = 0.0f,
    latticeDir:       String                    = "",
    traceFlags:       Int                       = 1,
    gcFrequency:      Int                       = 500,
    nOutput:          Int                       = 50)
    (implicit log: Log, tmpdir: Arg[String], Qfactory: JobQFactory):
  HybridAlign =
    // Arguments are passed by position, so this order must match the constructor's parameter list.
    new HybridAlign(optSil, alignTranscript, transcriptFormat, grammar,
      lm, lmWeight, beamThreshold, processDictionary, dictionary,
      ltsClass, wordPenalty, phonePenalty, latticeDir, traceFlags,
      gcFrequency, nOutput)

}
