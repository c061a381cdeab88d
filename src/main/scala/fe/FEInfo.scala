package fe

import java.io.File

import Utils._
import corpus.{HTKDictionary, Transcript}
import train.{Model, Train411}

/** What travels with the data through a pipeline. */
case class FEInfo(srate: Float, file2spk: Map[String, String], spk2file: Map[String, Seq[String]],
                  transforms: Seq[File] = Nil, train411: Train411 = null, dictionary: HTKDictionary = null,
                  model: Model = null, frate: Float = 100f) {
  def transcript: Transcript = train411.trans
}

class Segment(val name: String, var start: Float, var end: Float)

trait Segmented {
  def source: Segmented
  def segments: List[Segment]
  /** The audio file at the start of the source chain. */
  def root: SegmentedFile = if (source == null) asInstanceOf[SegmentedFile] else source.root
}

/** Segments of an audio file, times in seconds. */
case class SegmentedFile(fn: String, segments: List[Segment]) extends Segmented {
  def source: Segmented = null
}

/** Segments of a feature file made from source. */
class SegmentedFeatureFile(val fn: String, val segments: List[Segment], val source: Segmented) extends Segmented {
  private def range(s: Segment, frate: Float) = sprintf("[%d,%d]", math.round(s.start * frate), math.round(s.end * frate) - 1)

  /** An HTK scp line "name=file[first,last]". */
  def toHTK(s: Segment, frate: Float): String = s.name + "=" + fn + range(s, frate)

  /** The same, the segment name carrying the feature file's suffix. */
  def toHTKWithSuffix(s: Segment, frate: Float): String = s.name + fn.replaceFirst("^.*?(\\.[^./]*)?$", "$1") + "=" + fn + range(s, frate)
}

/** Per-frame log posteriors of the phones in labels. */
class Posteriors(fn: String, segments: List[Segment], source: Segmented, val labels: Seq[String])
  extends SegmentedFeatureFile(fn, segments, source)

/** A front-end stage over FEInfo. */
trait FE[In, Out] extends Processor with ParallelProcessM[In, FEInfo, Out] with ComposableM[In, FEInfo, Out]
