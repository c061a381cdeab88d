/*
 * Splits each speaker group's decoder outputs into up to parts consecutive chunks. Each chunk is
 * paired with its group's FEInfo, and groups keep their order.
 */
package decode

import fe.FEInfo

import Utils._

case class Spkr2DecSplitter(@arg(help="Number of parts to split each speaker group into") var parts: Int = 30)
                           (implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory) extends CombinerM[DecoderOutput,FEInfo] {
  def combineM(q: JobQ, aggregate: Vector[(FEInfo,Iterable[DecoderOutput])]): Vector[(FEInfo,Iterable[DecoderOutput])] = {
    var ret = Vector[(FEInfo,Iterable[DecoderOutput])]()
    for ((spkrGroup, idx) <- aggregate.zipWithIndex) {
      var agg: List[DecoderOutput] = aggregate(idx)._2.toList
      val m: FEInfo = spkrGroup._1
      // Capping n at the item count avoids empty parts: 7 items with parts 3 gives lens 3,2,2. An
      // empty group gives n 0 and adds nothing.
      val n = math.min(parts, agg.length)
      val lens = Array.fill[Int](n)(0)
      // spread the group's items evenly over the n parts
      var i = 0
      while (i<agg.length) {
        lens(i%n) += 1
        i += 1
      }
      var p = 0
      while (p<lens.length) {
        // Taking consecutive slices keeps the items in their original order.
        val (head,tail) = agg.splitAt(lens(p))
        ret = ret :+ (m -> head)
        agg = tail
        p += 1
      }
    }
    ret
  }
}
