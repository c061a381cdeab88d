/*
 * Runs the configured decoding pipeline and writes its transcripts out as lab files. It reads the
 * decoder outputs from the pipe with id outputidx. layerTranscript groups each output's one-best
 * word and phone events under the input file's base name, shifting them to file-absolute times.
 * run then writes one lab file per file name and layer.
 */
package decode

import corpus.Event

import scala.collection.mutable
import Utils._
import fe.FEInfo

object labdriver extends PipeRunner with DecodeSupport[Unit] with EmailSupport {
  val program = "decode"

  val decprocess = Arg("1 = 0   :> decode.Splitter -> fe.CepFE -> fe.Norm -> fe.NN -> decode.HybridDecode", "Decoding process description")
  val name = Arg("", "Experiment Name (should be non-numeric)")
  val desc = Arg("", "A verbose description for this run")
  val labdir = Arg(".", "Output lab files to this directory")

  config = config + ("Lab Options" -> Params("labdir" -> labdir))
  config = config + ("Decoding Options" -> setupDecodeArgs())
  config = config + ("Processing Stages" -> Params("decprocess" -> decprocess))
  config = config + ("E-mail Experiment Options" -> Params("name" -> name, "desc" -> desc))

  def layerTranscript(trans: Iterable[DecoderOutput]): mutable.Map[String, mutable.Map[String, mutable.ArrayBuffer[Event]]] = {
    // shift segment-relative event times by the segment start
    def adjustTimes(ev: Event, start: Float) {
      ev.start = start + ev.start
      ev.end = start + ev.end
    }

    var ret: mutable.Map[String, mutable.Map[String, mutable.ArrayBuffer[Event]]] = mutable.Map()

    trans.foreach(f => {
      val sevents = mutable.Map("words" -> (corpus.wordsOnly, mutable.ArrayBuffer[Event]()), "phones" ->
        (corpus.phonesOnly, mutable.ArrayBuffer[Event]()))

      f.segments.foreach(seg => {
        // Both filters run on every segment, so each file gets a "words" and a "phones" buffer,
        // even if one stays empty.
        for ((_, (filter, events)) <- sevents) {
          val segEvents = seg.onebest.events(filter)
          segEvents.foreach(ev => events += ev)
          // Adjustment mutates the same event objects already appended, so the buffered events
          // hold shifted times: segment start 2.0 and event start 0.5 give 2.5.
          segEvents.foreach(ev => adjustTimes(ev, seg.start))
        }
      })

      // Strips only the last extension, so "a.b.wav" becomes "a.b". A later output with the same
      // base name replaces the earlier entry.
      ret += (f.fn.getName().replaceFirst("\\.[^.]*$", "") -> sevents.map { case (seg, (_, evs)) => (seg, evs) })
    })

    ret
  }

  def run(args: Array[String]) {
    val out = decodeAll
    assert(out.isDefinedAt(outputidx.i), "ERROR: decode process did not have a pipe with id = " + outputidx + " that generated output.")
    // The FEInfo comes only from the first entry, while the decoder outputs of all entries are
    // concatenated in order.
    val (m, results) = (out(outputidx.i).head._1.asInstanceOf[FEInfo], out(outputidx.i).map(_._2.asInstanceOf[Iterable[DecoderOutput]]).reduceLeft(_ ++ _))

    val layers = layerTranscript(results)

    layers.keys.foreach(fn => {
      log("INFO", "output transcripts for " + fn + " into " + labdir)

      for ((tname, events) <- layers(fn)) {
        // Each line holds start, end, word and score, separated by spaces.
        withPrint(s2path(labdir.s) / fn + "." + tname + ".lab") { p => events.foreach(e =>
          p.println((Array(e.start, e.end, e.word, e.score).mkString(" "))))
        }
      }
    })
  }
}
