/*
 * Merges decoder output into one transcript: for each segment of each decoded item it takes the
 * one-best graph, optionally strips context phones and merges silence arcs, and stores it under
 * the segment name while recording the segment's start and root file name. If an output path is
 * set, the transcript is written once under a checkpoint. Each FEInfo comes back with its Train411
 * holding the whole transcript.
 */
package decode

import corpus.Transcript
import train.{OutputStage, Train411}

// Gathers the one-best output of every decoded segment into a single transcript,
// optionally writes it out, and attaches it to each FEInfo's Train411.
case class Reco2Meta(
    @Utils.arg(name="write-transcript", help="Write output transcript (in MLF format) to specified file")
  var writeTranscript: String = "",
    @Utils.arg(name="write-format", help="Write output transcript in this format (should be: mlf, swb, reseg, or analist)")
  var writeFormat: String = "mlf",
    @Utils.arg(name="analist-sil-word", help="Filter these events out when writing in ANALIST format (all other events are treated as speech)")
  var analistSilWord: String = "sil",
    @Utils.arg(name="remove-context", help="Filter each event to remove left and right context phones")
  var removeContext: Boolean = false,
    @Utils.arg(name="outdir", help="Specifies an output directory for storing models and decoding results")
  var outdir: String = "models",
  @Utils.arg(name="remove-consecutive-sil", help="Remove sil-sil, sil-sp, etc. combinations")
  var removeSil: Boolean = false)(implicit val log: Utils.Log, val tmpdir: Utils.Arg[String],
                       val Qfactory: Utils.JobQFactory) extends Utils.CombinerM[DecoderOutput, fe.FEInfo]
  with OutputStage with AnalistWriter {
  
  val CDPhone = """^(.+-)?([^+]+)(\+.*)?$""".r  
  val State = raw"(.+)(\[[234]\])".r
  /**
   * For example, "a-b+c" gives "b", and "a-b+c[3]" gives "b[3]", because a state suffix is
   * captured inside the right-context group.
   */
  def noCD(s: String) = s match {
    case CDPhone(_,p,c) => c match {
      case State(_,state) => p + state
      case noState => p
    }
    case _ => assert(false); s
  }   
  
  val silP = Set("<s>", "</s>", "#silence", "#noise", "#breath", "#click", "#cough")  
  
  def combineM(q: Utils.JobQ,
    aggregate: Vector[(fe.FEInfo,Iterable[DecoderOutput])]) = {
      // Follows the source chain back to the original file name
      def source(sf: fe.Segmented) = {
        // Follows source links up to the root, which must be a SegmentedFile or the cast fails.
        var root = sf
        while(root.source ne null) root = root.source
        root.asInstanceOf[fe.SegmentedFile].fn
      }

      val trans = new Transcript
      val offsets = collection.mutable.HashMap[String, (Float,String)]()
      // Offsets map segment name to (start, file name); a later segment with the same name
      // replaces the earlier entry.
      for((_, ds) <- aggregate; d <- ds; sf <- d.segments) { 
        offsets(sf.name) = sf.start -> source(d)
        val transGraph = if (removeContext) sf.onebest.symbolTransform { x => Symbol(noCD { x.name }) }
                         else sf.onebest
        // The predicate holds only when both neighbouring arcs carry a word from silP.
        if(removeSil) trans(sf.name) = transGraph.foldArcs { (a,b) => silP(a.word) && silP(b.word) }
        else trans(sf.name) = transGraph
      }

      if(writeTranscript != "") q.checkpoint(jobName, 0) {
        // The sample rate comes from the first item, so aggregate must be non-empty whenever a
        // transcript is written.
        write(trans, out(writeTranscript), writeFormat, offsets, analistSilWord, aggregate(0)._1.srate)
      }

      aggregate.map { case (m,d) => 
        // An existing Train411 keeps its other fields; only trans is replaced.
        val train411 = if (m.train411 ne null) m.train411.copy(trans=trans) else Train411(trans=trans)
        m.copy(train411=train411) -> d }
    }    
}
