/*
 * Runs lattice n-best decoding as parallel jobs, one per job index. startM writes each segment's
 * lattice path to a list file and queues one lattice-tool command, which writes n-best lists and
 * sends its standard output to an "out" file. collectorM then pairs the job's FEInfo with the
 * absolute paths of that job's n-best list files. parseNBestList and getSegNames read these files
 * back line by line, splitting each line on Unicode separator characters.
 */
package decode

import Utils._
import fe._

case class GenerateNBest(
    @arg(name = "lm", help = "Grammar file in SRILM format [REQUIRED]")
    var lm: String = "",
    @arg(name = "order", help = "Language model n-gram order [REQUIRED]")
    var order: Int = -1,
    @arg(name = "nbest-dir", help = "Directory to store nbest lists [REQUIRED]")
    var nbestDir: String = "",
    @arg(name = "lm-weight", help = "Language model weight")
    var lmWeight: Float = 1.0f,
    @arg(name = "word-penalty", help = "Word insertion penalty")
    var wordPenalty: Float = 0.0f,
    @arg(name = "num-lists", help = "Number of nbest lists to generate")
    var numLists: Int = 200,
    @arg(name = "dictionary", help = "Use probabilities in this dictionary")
    var dictionary: String = "",
    @arg(name = "pron-weight", help = "Dictionary pronunciation probability scale factor")
    var pronWeight: Float = 0.0f,
    @arg(name = "remove-punctuation", help = "Remove punctuation from nbest transcripts")
    var removePunctuation: Boolean = false
)(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory) extends Processor with 
  ParallelProcessM[DecoderOutput, FEInfo, String] {

  // An empty lm fails this check without touching the filesystem.
  assert(if (lm != "") s2f(lm).exists else false, "LM not specified or doesn't exist!")
  // The default of -1 marks an order that was never given.
  assert(order != -1, "Must specify a language model order!")

  def startM(q: JobQ, in: Iterable[DecoderOutput], ii: Int, meta: FEInfo) {

    // Some sanity
    s2f(dir(ii)).mkdirs
    // The job's nbest subdirectory is created even when nbestDir is set, although it is then
    // unused.
    s2f(s2path(dir(ii))/"nbest").mkdir

    // Write the list of lattices
    withPrintStream(ii, "scp"){ f =>
      // Each segment of each decoder output adds one line, in iteration order.
      for(i <- in; s <- i.segments) {
	f.println(s.lattice)
      }
    }

    // The values fill the placeholders in order. The dictionary option becomes an empty string
    // when no dictionary is set, and the redirected output file is what getSegNames reads later.
    q.add(jobName(ii),
	  s2path("%s -in-lattice-list %s -lm %s -order %d -output-ctm -read-htk -htk-lmscale %f -htk-wdpenalty %f -htk-prscale %f %s -viterbi-decode -nbest-decode %s -out-nbest-dir %s > %s") % (
	    exe("lattice-tool"),
	    fn(ii,"scp"),
	    lm,
	    order,
	    lmWeight,
	    wordPenalty,
	    pronWeight,
	    if (dictionary != "") "-dictionary " + dictionary else "",
	    numLists,
	    if (nbestDir == "") s2path(dir(ii))/"nbest" else nbestDir,
	    fn(ii,"out")))
  }

  def parseNBestList(path: String) = {
    new FileLines(path).map(_.trim.split("\\p{Z}")).map {
      // The words are fields 4 up to but not including the last one, so the line "a b c d w1 w2 e"
      // gives "w1 w2".
      entry => NBestHypo(entry(0).toFloat,
			 entry(1).toFloat,
			 entry(2).toInt,
			 if (!removePunctuation) entry.slice(4, entry.length - 1).mkString(" ")
			 else entry.slice(4, entry.length - 1).mkString(" ").replaceAll("\\p{P}|\\p{S}", ""))
    }.toList
  }
  
  def getSegNames(filename: String) = {
    // Get list of segnames
    new FileLines(filename).map(_.trim.split("\\p{Z}")).map {
      entry => entry(0)
    }.toList
  }

  // With the per-job directory every file is kept. With a shared nbestDir, a file named "seg1.x"
  // is reduced to "seg1" and kept only if it is in segnames.
  def collectorM(q: JobQ, in: Iterable[DecoderOutput], ii: Int, meta: FEInfo): Vector[(FEInfo, Iterable[String])] = {

    // Segment names from the output file; they pick this job's lists out of a shared nbest-dir
    val segnames = getSegNames(fn(ii,"out")).toSet

    // One entry with the paths of this job's nbest lists
    Vector((
      meta,
      s2f(if (nbestDir == "") s2path(dir(ii))/"nbest" else nbestDir).listFiles.toList.filter(nb => nbestDir == "" || segnames.contains(nb.getName.replaceAll("\\.[^.]*$", ""))).map(nb => nb.getAbsolutePath)))
  }
}
