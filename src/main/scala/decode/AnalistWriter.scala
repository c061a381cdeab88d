package decode
import corpus.{wordsOnly, phonesOnly, Transcript}
import Utils._

protected trait AnalistWriter {
  /**
   * Convert srate, a global offset, and a local offset into an integer sample time
   */
  def anatime(srate: Float, offset: Float, time: Float): Long = math.round(srate.toDouble * (offset + time))

  /**
   * Write analist output.
   *
   * @param offsets Describes how segment names should be changed, in the form of segname -> (offset, orig segname)
   * @param srate Specifies how seconds should be converted to integer sample times.  
   */
  def writeANA(outfn: String, trans: Transcript, silw: String, 
               offsets: scala.collection.mutable.Map[String, (Float, String)], srate: Float) {
    withPrint(outfn) { outf => 
      for ((file, tg) <- trans) {
        // Numbering restarts at 1 for each file and counts only non-silence words, giving names
        // like file-0000001.
        var idx = 0
        val segs = scala.collection.mutable.ListBuffer.empty[String]
        for (seg <- tg.events(wordsOnly) filter {_.word != silw}) {
          idx += 1
          // Sample time is round(srate * (offset + t)); e.g. srate 8000, offset 1.5, t 0.25 gives
          // 14000. offsets(file) throws if file has no entry.
          segs += seg.toANA(sprintf("%s-%07d", file, idx), file) { t => anatime(srate, offsets(file)._1, t) }
        }
        outf println (segs mkString "\n")
      }
    }
  }

  /**
   * Write reseg format.
   */
  def writeReseg(base: String, trans: Transcript, 
                 offsets: scala.collection.mutable.Map[String, (Float, String)], srate: Float) {
    trans.writeSWB(base + ".trans", wordsOnly)
    withPrint(base + ".analist") { outf =>
      for ((segname, evcol) <- trans) {
        // start is already absolute, so anatime gets offset 0; end adds it to the last node time.
        // An empty segment makes nodes.last throw.
        val (file, start, end) = (offsets(segname)._2, offsets(segname)._1, evcol.nodes.last.time + offsets(segname)._1)
        // Only the base name of the original file is written.
        outf println s2path("%-55s %15d %15d %s") % Seq(segname, anatime(srate, 0.0f, start), anatime(srate, 0.0f, end), file replaceFirst("^.*/", ""))
      }
    }
  }

  /**
   * Writes the output transcript in the given format.
   *
   * @param offsets Describes how segment names should be changed, in the form of segname -> (offset, orig segname)
   * @param srate Specifies how seconds should be converted to integer sample times.  
   */
  def write(trans: Transcript, outfn: String, format: String, 
            offsets: scala.collection.mutable.Map[String, (Float, String)], silw: String, srate: Float): Unit = format.toLowerCase match {
    // Format names match case-insensitively; any other name fails the assertion.
    case "mlf" => trans.writeMLF(outfn)
    case "swb" | "swb-words" => trans.writeSWB(outfn, wordsOnly)
    case "swb-phones" => trans.writeSWB(outfn, phonesOnly)
    case "seg" | "analist" => writeANA(outfn, trans, silw, offsets, srate)
    case "reseg" => writeReseg(outfn, trans, offsets, srate)
    case _ => assert(false, "ERROR: Unrecognized transcript format specified in write-format: " + format)
  }
}
