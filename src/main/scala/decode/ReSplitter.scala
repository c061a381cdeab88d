package decode

import Utils._
import fe._

/**
 * Change how data is partitioned for parallelization
 */
case class ReSplitter(@arg(help="Number of parts to split into") var parts:Int=30)
(implicit val log:Log, val tmpdir:Arg[String], val Qfactory:JobQFactory)
extends CombinerM[SegmentedFeatureFile,FEInfo] {
  /**
   * Every part carries the first model; reduceLeft throws if the aggregate is empty.
   */
  def combineM(q:JobQ, aggregate:Vector[(FEInfo,Iterable[SegmentedFeatureFile])]) = {
      //make list of all files
      var agg = aggregate.map(_._2).reduceLeft(_ ++ _).toList

      val m = aggregate(0)._1 //take model from first             

      //partition data relatively evenly (round robin)
      val n = scala.math.min(parts, agg.length)

      val lens = Array.fill(n)(0)
      var ret:Partitions[FEInfo, SegmentedFeatureFile] = Vector()

      // Part sizes differ by at most one: 7 files into 3 parts gives 3,2,2, taken as contiguous
      // slices.
      for(i <- 0 until agg.length) {
        lens(i%n) += 1
      }
      
      for(p <- 0 until lens.length){
        val (head,tail) = agg.splitAt(lens(p))	
        ret :+= (m -> head)
        agg = tail
      }
      ret
    }
}
