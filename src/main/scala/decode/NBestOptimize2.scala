/*
 * Rewrites each aggregated n-best list into a reduced column layout, writes an index of those
 * files and a reformatted reference transcript, then runs the external nbest-optimize tool with
 * initial weights and Powell search ranges taken from the arguments. combineM drives these steps
 * in order: the n-best files and transcript are written first because the optimizer command reads
 * both. The tool's output goes to a file that is then logged line by line, and the aggregate is
 * passed back unchanged.
 */
package decode

import Utils._
import fe._
case class NBestOptimize2(
  @arg(name = "reference-transcript", help = "SWB formatted reference transcript [REQUIRED]")
  var referenceTranscript: String = "",

  @arg(name = "am-weight", help = "Initial acoustic model weight")
  var amWeight: Float = 1.0f,

  @arg(name = "lm-weight", help = "Initial language model weight")
  var lmWeight: Float = 15.0f,

  @arg(name = "word-penalty", help = "Initial word insertion penalty")
  var wordPenalty: Float = 0.0f,

  @arg(name = "num-powell-runs", help = "Number of runs for Powell grid search")
  var numPowellRuns: Int = 50,

  @arg(name = "min-amw", help = "Lower bound on acoustic model weight")
  var minAMW: Float = 1.0f,

  @arg(name = "max-amw", help = "Upper bound on acoustic model weight")
  var maxAMW: Float = 1.0f,

  @arg(name = "min-lmw", help = "Lower bound on langauge model weight")
  var minLMW: Float = 0.0f,

  @arg(name = "max-lmw", help = "Upper bound on language model weight")
  var maxLMW: Float = 40.0f,

  @arg(name = "min-wp", help = "Lower bound on word penalty weight")
  var minWP: Float = -40.0f,

  @arg(name = "max-wp", help = "Upper bound on word penalty weight")
  var maxWP: Float = 0.0f,

  @arg(name = "suffix", help = "Suffix to add to reference trans ids")
  var suffix: String = ""

)(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory) extends
    CombinerM[String, FEInfo] {
  
  // Construction fails at once when no reference transcript is given.
  assert(referenceTranscript != "", "Must specify a reference transcript!")
  
  val Hyp = """.+ (.+) (.+) (.+) (.+) .+""".r
  
  def formatTrans() {
    withPrint(fn("referenceTrans.txt")) { t =>
      (new FileLines(referenceTranscript)).map(_.trim.split(" ")).foreach { entry =>
        // The last token, with its parentheses stripped, is the utterance id; for example "hello
        // there (sw01_a)" gives id sw01_a and sentence "hello there".
        var id = entry.reverse.head.replaceAll("\\(|\\)", "")      
        val sent = entry.dropRight(1).mkString(" ")
      
        // A non-empty suffix is appended directly to the id, with no separator.
        if (suffix != "") 
          id = id + suffix
        t.println(id + " " + sent)
      }
    }
  }
  def combineM(q: JobQ, aggregate: Vector[(FEInfo, Iterable[String])]): Vector[(FEInfo, Iterable[String])] = {

    withPrint(fn("nbestList.txt")) { f =>
      (s2path(dir) / "nbestLists").mkdir
      // Every element's n-best files are rewritten; the whole aggregate is returned unchanged.
      aggregate.foreach {
        case (fe, nbests) =>
          nbests.foreach { nbest =>
            // The index lists each rewritten file's path under nbestLists, named by the input
            // file's base name.
            f.println((s2path(dir) / "nbestLists") / nbest.split("/").last)
            withPrint((s2path(dir) / "nbestLists") / nbest.split("/").last) { n =>
              (new FileLines(nbest)).map(_.trim.split("\\p{Z}")).foreach { hyp =>
                // Fields are split on Unicode separators; the first three are kept, then the words
                // between the fifth and last, so "a b c d w1 w2 e" becomes "a b c w1 w2".
                n.println("%s %s %s %s" % (hyp(0), hyp(1), hyp(2), hyp.slice(4, hyp.length-1).mkString(" ")))
              }
            } 
          }
      }
    }
    
    formatTrans()
    
    // The tool's output is redirected to fn("out"), which is read back and logged below.
    q.checkpoint(jobName + "-do-opt", 0) {
      q.runNow(jobName(0), "%s -nbest-files %s -refs %s -1best -init-lambdas '%s %s %s' -num-powell-runs %s -init-powell-range '%s,%s %s,%s %s,%s' > %s" %
          (exe("nbest-optimize"), fn("nbestList.txt"), fn("referenceTrans.txt"), 
           amWeight, lmWeight, wordPenalty, numPowellRuns, minAMW, 
           maxAMW, minLMW, maxLMW, minWP, maxWP, fn("out")))
    }
    
    (new FileLines(fn("out"))).foreach(entry => log("OUT-NBEST", "%s" % entry))
    aggregate
  }
}
