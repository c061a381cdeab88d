/*
 * Splits each decoded segment's one-best lattice at long silences and can trim leading and
 * trailing silence to a fixed padding. dec2ana sends every segment of a DecoderOutput through
 * reseg. reseg first merges adjacent silence arcs. When resegment is set, it cuts the lattice
 * where silCutter accepts a node, relabels edge silences as <s> and </s>, rebases times so each
 * piece starts at zero, and names the pieces with a running counter. With repad on, segment bounds
 * are then moved so edge silence is at most silPadding.
 */
package decode

import scala.collection.mutable.{ArrayBuffer, ListBuffer}
import scala.math.max
import Utils.{Arg, JobQ, JobQFactory, Log, arg, s2path}
import corpus.Arc
import corpus.LNode
import corpus.Node
import corpus.Word
import corpus.{nZeroOnly, s2sy, sil, wordsOnly}
import fe.FE
import fe.FEInfo
import train.OutputStage

/**
 * Resegment and repad (for BOS and EOS) decoding outputs
 */
case class ResegmentDecoderOutput(
  @arg(name="sil-words", help="Treat these words as silence (all other events are treated as speech)")
  var silWords : Set[String] = Set("<s>", "</s>", "#silence", "[silence]"),

  @arg(name="resegment", help="If true, segments can be split at silences")
  var resegment : Boolean = true,

  @arg(name="repad", help="If true, segment start and end times will be adjusted to regularize the amount of silence")
  var repad : Boolean = false,

  @arg(name="trans-to-meta", help="Keep segmented transcript and save it in meta data")
  var trans2meta : Boolean = false,

  @arg(name="split-threshold", help="Split segments (see resegent) if within-segment silences exceed this threshold")
  var splitThreshold : Float = 0f,

  @arg(name="sil-padding", help="Pad segment starts and ends (see repad) with this amount of silence (MUST BE <= split-threshold)")
  var silPadding : Float = 0f,

  @arg(name="outdir", help="Specifies an output directory for storing models and decoding results")
  var outdir : String = "models"
  )(implicit val log : Log, 
    val tmpdir : Arg[String], 
    val Qfactory : JobQFactory
  ) extends FE[DecoderOutput, DecoderOutput] with OutputStage with AnalistWriter {

  var out = new ArrayBuffer[Iterable[DecoderOutput]]

  /**
   * A cut is made only when exactly one arc survives the wordsOnly and nZeroOnly(n) filters, it is
   * a silence word, and it lasts longer than splitThreshold. For example, with a 0.5 threshold,
   * silence from 1.2 to 2.0 lasts 0.8 and cuts; otherwise the result is (false, null).
   */
  def silCutter(n :Node) : (Boolean, Node) = {
      val outarcs = n.out.filter(wordsOnly).filter(nZeroOnly(n))
      if (outarcs.length == 1 && silWords(outarcs(0).word) && (outarcs(0).dest.time - n.time > splitThreshold))
        return (true, outarcs(0).dest)
      else 
        return (false, null)
  }

  def reseg(segment :RecoSegment) : ListBuffer[RecoSegment] = {
      val ret = new ListBuffer[RecoSegment]
      // idx only advances when a piece is kept, so kept pieces get consecutive suffixes.
      var idx = 1
      def silWordEq(a :Arc, b :Arc) = silWords(a.word) && silWords(b.word)
      def silPhoneEq(a :Arc, b :Arc) = sil(a.word) && sil(b.word)
      // Gives the longest silence-word arc leaving the node, or -1 when there is none; reduceLeft
      // fails on a node with no outgoing arcs.
      def silDur(node :Node) = node.out.map{a => if (wordsOnly(a) && silWords(a.word)) a.dest.time - node.time else -1f}.reduceLeft(max)
      def fixEnd(a :Arc) = a match {
        // A silence word ending in a node with no outgoing arcs is renamed </s>, marking the end
        // of a piece.
        case _:Word => if (a.dest.out.length == 0 && silWords(a.word)) a.copy(word = s2sy("</s>")) else a.copy()
        case _ => a.copy()
      }
      // For example, name "utt" with idx 3 gives "utt-0000003".
      def getName(seg :RecoSegment) = s2path("%s-%07d") % Seq(seg.name, idx)
      
      // Split the lattice  and then repad start and end of each new segment
      val curseg = new ArrayBuffer[LNode[lattice.Data[Arc],Arc]]
        
      // Fold adjacent silence arcs
      val folded = segment.onebest.foldArcs(silWordEq _).foldArcs(silPhoneEq _)
      if (resegment) {
        val newsegs = folded.cut(silCutter)
        for (cut <- newsegs) {
          val cut2 = cut.copy(onArc = fixEnd _)
          cut2.nodes(0).out = cut2.nodes(0).out.map{a:Arc => if (wordsOnly(a) && silWords(a.word)) a.copy(word = s2sy("<s>")) else a}
          // Pieces holding only <s> markers and an optional </s> contain no speech and are dropped
          // without using a suffix.
          if (!cut2.toSWB(wordsOnly).matches("^<s>\\s*(<s>)*\\s*(</s>)?$")) {
            val offset = cut2.nodes(0).time
            cut2.nodes.foreach(n => {n.time = n.time - offset})
            // Start of 10.0 with the piece beginning at 3.5 and its last node rebased to 4.0 gives
            // a new segment from 13.5 to 17.5.
            ret += new RecoSegment(getName(segment), segment.start+offset, segment.start+offset+cut2.nodes.last.time, cut2, segment.lattice)
            idx += 1
          }
        }
      }
      else {
        // Without cutting, the segment is kept whole but its silence arcs are still folded.
        ret += segment.copy(onebest=segment.onebest.foldArcs(silWordEq _).foldArcs(silPhoneEq _))
      }
      
      if (repad) {
        for (seg <- ret) {
          val (start, end) = (seg.onebest.nodes.head, seg.onebest.nodes.last)
          var startDur = -1f
          var endDur = -1f
          
          
          // The silence arc into a final node supplies the trailing silence length.
          val eosArc = seg.onebest.find({a:Arc => a.dest.out.length == 0 && silWords(a.word)})
          eosArc match {
            case (src, arc) => {
              startDur = silDur(seg.onebest.nodes(0))
              // Leading silence of 1.2 with padding 0.3 gives offset 0.9; every node after the
              // first moves 0.9 earlier and the start moves 0.9 later, keeping absolute word times
              // fixed.
              if (startDur > silPadding) {
                val offset = startDur - silPadding
                seg.onebest.nodes.drop(1).foreach(n => {n.time = n.time - offset})
                // Sanity check
                assert(math.abs(seg.end-seg.start-offset-end.time) < 0.05f, s2path("end of segment doesn't match event end after repadding BOS (start: %f, end : %f, offset: %f, should be: %f, is: %f): %s") % Seq(seg.start, seg.end, offset, end.time, seg.end-seg.start-offset, seg.onebest.toDecOut(0f, wordsOnly)))
                seg.start = seg.start + offset
              }
              endDur = arc.dest.time - src.time
              if (endDur > silPadding) {
                val offset = endDur - silPadding
                // Only the final node moves, so the trailing silence shrinks to silPadding and the
                // end moves earlier by the same amount.
                end.time = end.time - offset
                assert(math.abs(seg.end-seg.start-offset-end.time) < 0.05f, s2path("end of segment doesn't match event end after repadding EOS (start: %f, end: %f, offset: %f, should be: %f, is: %f): %s") % Seq(seg.start, seg.end, offset, end.time,  seg.end-seg.start-offset, seg.onebest.toDecOut(0f, wordsOnly)))
                seg.end = seg.end - offset
              }
            }
          }
        }
      }
      
      
      return ret
  }
    
  /**
   * Perform resegmentation on analist data
   */
  def dec2ana(dec :DecoderOutput) = {
    if (resegment)
      // Padding above the split threshold could leave a piece with more edge silence than the cut
      // allowed.
      assert(silPadding <= splitThreshold, "ERROR: if resegmenting, sil-padding must be <= split-threshold")
    val newsegs = new ListBuffer[RecoSegment]
    for (origSeg <- dec.segments) {
      newsegs ++= reseg(origSeg) 
    }
    dec.copy(segments=newsegs.toList)
  }

  /**
   * Per-item path; the FEInfo argument is not used.
   */
  def doitM(s :DecoderOutput, m :FEInfo) = dec2ana(s)
  
  /**
   * Nothing is prepared before collection.
   */
  def startM(q :JobQ, in :Iterable[DecoderOutput], ii :Int, meta :FEInfo) {}

  def collectorM(q :JobQ, in :Iterable[DecoderOutput], ii :Int, meta :FEInfo) =
    // All inputs are resegmented together and returned as one pair with the unchanged meta.
    Vector((meta, in.map(sf => dec2ana(sf))))
}
