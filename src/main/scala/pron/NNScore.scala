/*
 * Rescores each one-best path from the posterior file upstream of the decoder. Every phone arc
 * named in the posterior labels gets its mean log posterior over its frames, and every word arc
 * the mean of the phone scores within its span. posteriors follows source links until it finds
 * fe.NN output, failing if the chain ends first.
 */
package pron

import Utils._
import corpus.{Arc, phonesOnly, wordsOnly}
import decode.DecoderOutput
import fe.{FEInfo, HTK, Posteriors, Segmented}

/**
 * Scores an alignment by the NN posteriors it was made from: each phone by its mean log posterior
 * over its frames, each word by the mean of its phones' scores.
 */
case class NNScore()(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
  extends Processor with ParallelProcessM[DecoderOutput, FEInfo, DecoderOutput] {

  private def posteriors(s: Segmented): Posteriors = s match {
    case p: Posteriors => p
    case null => throw Fatal("ERROR: NNScore needs an input made from fe.NN posteriors")
    case _ => posteriors(s.source)
  }

  def score(d: DecoderOutput, frate: Float): DecoderOutput = {
    val post = posteriors(d)
    val x = HTK.read(post.fn)
    d.copy(segments = d.segments.map { seg =>
      val g = seg.onebest
      // Keyed by identity, so arcs with equal fields still keep separate scores.
      val scores = new java.util.IdentityHashMap[Arc, Float]()
      val phones = for ((n, a) <- g.arcs if phonesOnly(a) && post.labels.contains(a.word)) yield {
        val k = post.labels.indexOf(a.word)
        // Arc times are relative to the segment, so its start is added before converting to
        // frames; a phone with no frames scores 0.
        val frames = math.round((seg.start + n.time) * frate) until math.min(math.round((seg.start + a.dest.time) * frate), x.length)
        val s = if (frames.isEmpty) 0f else frames.map(x(_)(k)).sum / frames.length
        scores.put(a, s)
        (n.time, a.dest.time, s)
      }
      for ((n, a) <- g.arcs if wordsOnly(a)) {
        val in = phones.filter(p => p._1 >= n.time && p._2 <= a.dest.time)
        if (in.nonEmpty) scores.put(a, in.map(_._3).sum / in.length)
      }
      // Words with no scored phone inside them, and all other arcs, keep their old scores.
      seg.copy(onebest = g.copy(onArc = a => if (scores.containsKey(a)) a.copy(score = scores.get(a)) else a.copy()))
    })
  }

  def startM(q: JobQ, in: Iterable[DecoderOutput], ii: Int, meta: FEInfo): Unit = {}

  def collectorM(q: JobQ, in: Iterable[DecoderOutput], ii: Int, meta: FEInfo): Vector[(FEInfo, Iterable[DecoderOutput])] =
    Vector(meta -> in.map(score(_, meta.frate)).toList)
}
