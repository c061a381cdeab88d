/*
 * Decode an audio stream
 */

package decode

import Utils.Fatal
import Utils.s2f
import fe.FEInfo

trait AlignTranscript extends Decode {
  // Transcript

  def alignTranscript : String

  /**
   * Format name passed along with the supplied file to corpus.Transcript.
   */
  def transcriptFormat : String

  /**
   * An existing file at alignTranscript wins; otherwise the metadata transcript is used when
   * train411 is set; with neither, alignment stops with Fatal.
   */
  def transcript(m : FEInfo) = {
    (s2f(alignTranscript) exists) match {
      case true => log("INFO", "Using user supplied transcript: " + alignTranscript); corpus.Transcript(alignTranscript, transcriptFormat)
      case false if (m.train411 != null) => log("INFO", "Using metadata transcript during alignment"); m.transcript;
      case false => throw new Fatal("No transcript supplied to the aligner")
    }
  }
}
