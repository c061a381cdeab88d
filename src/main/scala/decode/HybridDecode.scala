/*
 * Decodes segmented feature files by running the external dcodr decoder with a grammar, a language
 * model and a dictionary, then reads its transcripts back as timed segments. If dictionary
 * processing is on, each run first writes a dictionary with the language model's missing
 * vocabulary added, either from a letter-to-sound class or as an unknown-word entry. Built from
 * that file, the command line names the segment list, decoder output file and optional lattice
 * directory. doitM does all of this in one process. startM only queues the command, and collectorM
 * reads and retimes the output later, so it must run after that job has finished.
 */
package decode
import util.matching.Regex
import scala.collection.mutable.Set
import corpus.{LTS,HTKDictionary,Transcript}
import fe.{FEInfo,SegmentedFeatureFile}
import Utils._

case class HybridDecode(
 @arg(name="grammar", help="Grammar file for dcodr [REQUIRED]")
 var grammar:String = "",
 
 @arg(name="lm", help="Language Model [REQUIRED]")
 var lm:String = "",

 @arg(name="lm-weight", help="Language Model Weight")
 var lmWeight:Float = 1.0f,

 @arg(name="beam-threshold", help="Pruning beam")
 var beamThreshold:Float = 400.0f,

 @arg(name="process-dictionary", help="Preprocess dictionary to handle missing words (with either LTS or phone loop)")
 var processDictionary:Boolean = true,

 @arg(name="dictionary", help="Specify a dictionary [REQUIRED]")
 var dictionary:String = "",

 @arg(name="letter-to-sound-class", help="Do letter-to-sound using the supplied class [must extend LTS]")
 var ltsClass:String = "",

 @arg(name="word-penalty", help="Word Penalty")
 var wordPenalty:Float = 0.0f,
 
 @arg(name="phone-penalty", help="Phone Penalty")
 var phonePenalty:Float = 0.0f,
 
 @arg(name="lattice-dir", help="If defined, output lattices in this directory")
 var latticeDir:String = "",

 @arg(name="trace-flags", help="Options for tracing words/phones in output (1 = words, 2 = phones, 3 = both)")
 var traceFlags:Int = 1,

 @arg(name="gc-frequency", help="Garbage collection frequency for long utterances")
 var gcFrequency:Int = 500,

 @arg(name="n-output", help="number of output phones")
 var nOutput:Int = 50,

 @arg(name="unkmodel", help="Use unkmodel")
 var unkModel:Boolean = false
)(implicit val log:Log,  val tmpdir:Arg[String], val Qfactory:JobQFactory) extends Decode {
 //null and sentence-boundary symbols are read as silence
 val symbolMap = collection.mutable.HashMap("!NULL" -> "sil", "<s>" -> "sil", "</s>" -> "sil")
 var lts:LTS = null
 /**
  * Captures the word of a vocabulary line, e.g. "I=12 W=hello" yields "hello".
  */
 val LMWord:Regex = "^I=\\d+\\s+W=(\\S+)\\s*$".r

 def additionalOptions(m:FEInfo, fn:String => String) = ""
 def checkPrereqs = {
  assert(lm != "" && grammar != "" && dictionary != "", 
   "ERROR: Either the grammar, language model or dictionary are not specified")
 }
 //return the vocabulary of the LM
 def words(m:FEInfo) = {
  val ret = Set[String]()
  // Lines that do not match LMWord are skipped by the pattern in the generator, and the Set drops
  // repeated words.
  for (LMWord(w) <- new FileLines(lm)) {
    ret += w
  }
  ret
 }

 /**
  * add any missing words to the dictionary using the
  * supplied letter-to-sound class or as unknown words
  */
 def processDict(ifn:String, ofn:String, words:Set[String]) : String = {
  val dict = new HTKDictionary(ifn)
  var missing = 0
  log("INFO", "dict size = " + dict.size)
  if (ltsClass != "") {
   val cc = this.getClass.getClassLoader().loadClass(ltsClass)
   // The class needs a public no-argument constructor; once loaded, lts stays set on this
   // instance.
   lts = cc.newInstance().asInstanceOf[LTS]
  }
  for (w <- words) {
   if (!dict.isDefinedAt(w)) {
    if (lts == null) {
     // With no letter-to-sound class, the word gets the single pronunciation "+UNK+".
     dict.update(w, Array("+UNK+") :: dict(w))
     log("WARN", "Dictionary does not contain %s, using unknown word/phone-loop model in its place", w)
    } else {
     val pronunciations = lts.process(w)
     if (pronunciations != null)
      // A null result adds nothing, yet the word is still counted as missing below.
      dict(w) = dict(w) ++ pronunciations
    }
    missing += 1
   }
  }
  dict.write(ofn)
  log("INFO", "%d missing words found.\n", missing)
  ofn
 }

 def cmd(fn: String => String, m:FEInfo, dict:String) = 
  // -lm carries the weight and -language-model the file; latticeArg is evaluated here, so building
  // the command may create the lattice directory.
  sprintf("%s %s -trace-flags %s -lm %s -w %s --phone-penalty %s -trans 1.0 -obs 1.0 -times -gc-frequency %s -beam %s -grammar %s %s -dictionary %s -list %s %s %s > %s",
  exe("dcodr"), (if (unkModel) "-unkmodel" else ""), traceFlags, lmWeight, wordPenalty, phonePenalty, gcFrequency, beamThreshold,
  grammar, (if (lm != "") s"-language-model ${lm}" else ""),
  dict, fn("scp"), latticeArg, additionalOptions(m, fn), fn("out"))

 //read decoder output into segments without timing information
 def readOutput(fn:String) : collection.mutable.Map[String,RecoSegment] = {
  val ret = collection.mutable.HashMap[String,RecoSegment]()
  val trans = Transcript.DC(fn,symbolMap=symbolMap)
  for ((segid, events) <- trans) 
   // Start and end stay -1 until adjustTimes fills them in; with a lattice directory "lat",
   // segment "a1" points at lat/a1.lat.gz.
   ret(segid) = RecoSegment(segid, -1.0f, -1.0f, events, if (latticeDir == "") null else s2path(latticeDir)/segid + ".lat.gz")
  ret
 }

 def latticeArg = {
  if (latticeDir != "") {
   if (!s2f(latticeDir).exists)
    // The directory is created only when absent, and a failed mkdirs aborts through the assert.
    assert(s2f(latticeDir).mkdirs(), "ERROR: Unable to create " + latticeDir + " for writing output lattices")
   assert(s2f(latticeDir).isWriteableDirectory, "ERROR: " + latticeDir + " exists but is not a writeable directory!")
   "-lattice " + latticeDir
  } else ""
 }

 /**
  * scan features and readOuput results and assign
  * correct timing information to the results
  */
 def adjustTimes(sf:SegmentedFeatureFile, reco:collection.mutable.Map[String,RecoSegment], frate:Float) = {
  val rsegs = new collection.mutable.ListBuffer[RecoSegment]
  for (s <- sf.segments) {
   // Every feature segment must appear in the decoder output, or the map lookup throws.
   val recoSeg = reco(s.name)
   // Each event time is divided by frate, so 150 with frate 100 becomes 1.5.
   val events = recoSeg.onebest.timeTransform(_ / frate)
   rsegs += recoSeg.copy(s=s.start, e=s.end, onebest=events)
  }
  new DecoderOutput(sf.fn, rsegs.toList, sf)
 }


 def doitM(f:SegmentedFeatureFile, m:FEInfo) = {
  s2f(dir).mkdirs()
  checkPrereqs
  writeSCP(fn("scp"), f, m)
  var dict = dictionary
  // The processed dictionary is written to fn("dict") and that path replaces the configured one in
  // the command.
  if (processDictionary) dict = processDict(dictionary, fn("dict"), words(m))
  runProcess(cmd(fn, m, dict))
  val segs = readOutput(fn("out"))
  adjustTimes(f, segs, m.frate) 
 }

 def startM(q:JobQ, in:Iterable[SegmentedFeatureFile], ii:Int, meta:FEInfo) : Unit = {
  s2f(dir(ii)).mkdirs() 
  checkPrereqs 
  writeSCP(fn(ii,"scp"), in, meta)
  var dict = dictionary
  if (processDictionary) dict = processDict(dictionary, fn(ii,"dict"), words(meta))
  q.add(jobName(ii), cmd(fn(ii,_), meta, dict))
 }

 def collectorM(q:JobQ, in:Iterable[SegmentedFeatureFile], ii:Int, meta:FEInfo) : Vector[(FEInfo, Iterable[DecoderOutput])] = {
  val segs = readOutput(fn(ii, "out"))
  // The view is lazy, so adjustTimes runs for each file only when the caller iterates the result.
  Vector(meta -> in.view.map(adjustTimes(_, segs, meta.frate)))
 }
}
