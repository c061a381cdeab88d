package lattice

/** What a lattice node of arcs A carries. */
trait Data[A]
