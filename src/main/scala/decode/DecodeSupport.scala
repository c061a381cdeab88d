package decode

import Utils._
import corpus.HTKCorpus
import fe.{NNBatch, FEInfo, SPFE}
import pron.NNScore

/**
 * Interface defining basic support for incremental decoding/rescoring capability with configurable
 * input/output. This trait defines the base arguments in order to specify input, output and options
 * as well as the underlying decode process used. In order to use this trait, it is sufficient to
 * override the arguments with defaults, or specify the appropriate arguments. Since it extends
 * PipeEntryPoint, it is fully configurable, and non-essential parameters can be set
 * via a configuration file.
 */
trait DecodeSupport[R] extends PipeEntryPoint[R] {
  val decode      = Arg[String]("", "Specifies an input list of audio files for decoding/rescoring", ArgRW.readString)
  val speakerMap  = Arg[String]("", "Specifies a map of speaker to audio file (e.g. 5056 sw_42541.A.raw sw_42605.A.raw)", ArgRW.readString)
  val prefix      = Arg[String]("", "Specifies a common filename prefix for audio files", ArgRW.readString)
  val srate       = Arg[Float](8000f, "Sample rate of audio input", ArgRW.readFloat)
  val output      = Arg[String]("", "Specifies an output filename for decoded result", ArgRW.readString)
  /**
   * This is a zero-based index into the Vector returned by decodeAll, so the default of 1 selects
   * the second pipe.
   */
  val outputidx   = Arg[Int](1, "Index of pipe for writing output", ArgRW.readInt)
  val decprocess: Arg[String]

  protected def setupDecodeArgs(section: Params[Arg[_]] = null) = {
    // A supplied section is changed in place and returned. A new Params is created only when none
    // is given.
    val ret = if (section != null) section else new Params[Arg[_]]
    // The keys "sample-rate" and "output-index" differ from the field names.
    ret ++= List("decode" -> decode, "speakerMap" -> speakerMap, "prefix" -> prefix, "sample-rate" -> srate, "output" -> output, "output-index" -> outputidx)
    ret
  }

  protected def makeDecodeCorpus: HTKCorpus = {
    new HTKCorpus(prefix.s, srate.f, speakerMap.s, decode.s)
  }

  protected def decodeAll = {
    assert(decode != "", "ERROR: A decode input must be specified!")
    val decodeCorpus = makeDecodeCorpus
    val decodeProcess = decprocess.s
    // All of the corpus's analysis entries share one FEInfo at the configured sample rate.
    runMetaPipeDescriptor(dproc = decodeProcess,
                          feMap = Vector(FEInfo(srate = srate.f, file2spk = decodeCorpus.file2spk, spk2file = decodeCorpus.spk2file) ->
                                          decodeCorpus.analist.values))
  }

  // writes the selected pipe's output to the output file; the result itself is always null
  protected def decoder: Vector[Iterable[String]] = {
    val decOutput = decodeAll
    if (output != "" && (decOutput isDefinedAt outputidx.i))
      withPrint(toS(output)) { f =>
        for ((_, outlist) <- decOutput(outputidx.i))
          // Each output is cast to DecoderOutput, so any other element type throws
          // ClassCastException. Its lines are joined with newlines and printed as one block.
          for (out <- outlist) f.println(out.asInstanceOf[DecoderOutput].mkString("\n"))
        decOutput(outputidx.i).map(_._2)
      }
    else assert(output == "", "ERROR: decode process did not have a pipe with id = " + outputidx + " that generated output.")
    null
  }

  // This runs while every implementing object is being constructed.
  register(classOf[SPFE], classOf[NNBatch], classOf[HybridDecode], classOf[HybridAlign],
           classOf[Align], classOf[SVDecode], classOf[Reco2Meta],
           classOf[ResegmentDecoderOutput], classOf[NNScore], classOf[PosteriorDecode])
}
