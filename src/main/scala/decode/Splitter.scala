/*
 * Pools the items of all groups into one list and splits it into up to parts consecutive chunks.
 * Each chunk is tagged with the first group's metadata.
 */
package decode

import Utils._

case class Splitter[T,M](@arg(help="Number of parts to split into") var parts: Int = 30)
                        (implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory) extends CombinerM[T,M] {
  def combineM(q: JobQ, aggregate: Vector[(M,Iterable[T])]): Vector[(M,Iterable[T])] = {
    // Both reduceLeft here and aggregate(0) below require a non-empty aggregate.
    var agg: List[T] = aggregate.map{_._2}.reduceLeft{_ ++ _}.toList
    val m: M = aggregate(0)._1
    // Capping n at the item count keeps every part non-empty.
    val n = math.min(parts, agg.length)
    val lens = Array.fill[Int](n)(0)
    var ret = Vector[(M,Iterable[T])]()
    // spread the items evenly over the n parts
    var i = 0
    while (i<agg.length) {
      lens(i%n) += 1
      i += 1
    }
    var p = 0
    while (p<lens.length) {
      val (head,tail) = agg.splitAt(lens(p))
      ret = ret :+ (m -> head)
      agg = tail
      p += 1
    }
    ret
  }
}
