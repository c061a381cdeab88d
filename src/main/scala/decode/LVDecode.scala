package decode

import java.io.PrintStream

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import Utils._
import corpus.{PMLF, Transcript, WMLF, WPMLF, WPSMLF}
import fe.{FEInfo, SegmentedFeatureFile}
import train.Model

/**
 * Decode features using HDecode.
 *
 * @param model          A models directory containing a standard model
 *                       (written by SyncModels), if one is not specified, the model from the
 *                       input metadata will be used
 * @param lm             Grammar file in SLF format
 *                       This must be a 2 or 3 gram LM. [REQUIRED]
 * @param dictionary     A dictionary in HTK format for decoding [REQUIRED]
 * @param pruneOptions   Pruning configuration for main, word-end and model-end beams
 *                       [REQUIRED]
 * @param pronWeight     Dictionary pronunciation probability scale factor
 * @param lmWeight       Language model weight
 * @param wordPenalty    Word insertion penalty
 * @param outputType     output 'words', 'words+sil', 'words+phones', 'phones' or 'states'
 * @param latticeDir     If defined, output lattices in this directory
 * @param hdecodeBinary  HDecode binary to use
 */
class LVDecode(@arg(
  name = "model",
  help = "A models directory containing a standard model (written by SyncModels), if one is not specified, the model from the input metadata will be used")
  var model: String = "",
  @arg(
    name = "lm",
    help = "Grammar file in SLF format.  This must be a 2 or 3 gram LM. [REQUIRED]")
  var lm: String = "",
  @arg(
    name = "dictionary",
    help = "A dictionary in HTK format for decoding [REQUIRED]")
  var dictionary: String = "",
  @arg(
    name = "prune-options",
    help = "Pruning configuration for main, word-end and model-end beams [REQUIRED]")
  var pruneOptions: String = "",
  @arg(
    name = "pron-weight",
    help = "Dictionary pronunciation probability scale factor")
  var pronWeight: Float = 0.0f,
  @arg(
    name = "lm-weight",
    help = "Language model weight")
  var lmWeight: Float = 1.0f,
  @arg(
    name = "word-penalty",
    help = "Word insertion penalty")
  var wordPenalty: Float = 0.0f,
  @arg(
    name = "output-type",
    help = "output 'words', 'words+sil', 'words+phones', 'phones' or 'states'")
  var outputType: String = "phones",
  @arg(
    name = "lattice-dir",
    help = "If defined, output lattices in this directory")
  var latticeDir: String = "",
  @arg(
    name = "hdecode-binary",
    help = "HDecode binary to use")
  var hdecodeBinary: String = "HDecode"
)(implicit val log: Log, 
  val tmpdir: Arg[String], 
  val Qfactory: JobQFactory) extends Decode {

  protected var out = ArrayBuffer[Iterable[SegmentedFeatureFile]]()

  // output type -> (transcript format, HDecode output options)
  val outputMap = mutable.Map(
    "phones" ->       (PMLF,   "-o W"),
    "words" ->        (WMLF,   "-o M"),
    "words+sil" ->    (WPMLF,  ""),
    "words+phones" -> (WPMLF,  ""),
    "states" ->       (WPSMLF, "-o W -f"))

  override def doitM(f: SegmentedFeatureFile, m: FEInfo): DecoderOutput = {
    // Decoding runs as batch jobs started in startM; per-file decoding is not supported.
    assert(false, "ERROR: This isn't implemented yet!")
    // Not reached while assertions are enabled; it only satisfies the return type.
    null
  }

  override def startM(q: JobQ, in: Iterable[SegmentedFeatureFile], ii: Int, meta: FEInfo) {
    s2f(dir(ii)).mkdirs

    // The same transform test in cmd decides whether transform options are added to the command.
    if (metaHasTransforms(meta))
      writeSCPAddSuffix(fn(ii, "scp"), in, meta)
    else
      writeSCP(fn(ii, "scp"), in, meta)

    q.add(jobName(ii), decode(ii, meta))
  }

  private def latticeOptions: String = {
    var options = ""
    
    // The -l flag is always passed; without a lattice directory it gets '*'.
    if (latticeDir != "") {
      options += "-l " + latticeDir + " -z lat"
    } else
      options += "-l '*'"
    // Only a nonzero pronunciation scale adds the -q lattice option.
    if (pronWeight != 0.0f)
      options += " -q rtval"
    
    options
  }
  
  override def getTransformOptionFlag = " -m "

  protected def cmd(ii: Int, meta: FEInfo, model: Model, scp: String, out: String, dict: String): String = {
    val adaptedOptions =
      if (metaHasTransforms(meta)) getTransformOptions(ii, meta, model)
      else ""

    // Placeholders are filled in order: -r takes pronWeight, -s lmWeight and -p wordPenalty. The
    // model options and any transform options share one slot. "words+sil" and "words+phones" fill
    // their output-option slot with an empty string.
    s2path("%s -T 1 -C %s %s -r %s -s %s -p %s %s -S %s -i %s -w %s %s %s %s %s") %
      (exe(hdecodeBinary), fn("lattice.cfg"),
        pruneOptions, pronWeight, lmWeight,
        wordPenalty, model.toHTK + adaptedOptions, scp, out, lm, latticeOptions,
        outputMap(outputType.toLowerCase)._2, dict, model.hmmlist)
  }

  protected def checkPreconditions(model: Model) {
    assert(model != null, "Must specify a model!")
    assert(pruneOptions != "", "Must have prune settings")
    assert(dictionary != "", "Must specify a decoding dictionary")
    assert(model.hmmdefs != null && model.macros != null, "Need both hmmdefs and macros to be set.")
    // Lowercasing matches the lookup in cmd, so "Words" is accepted. A bad type fails here with
    // the list of valid keys instead of a bare missing-key error.
    assert(outputMap.isDefinedAt(outputType.toLowerCase), "ERROR: Illegal output type specified (" + outputType + ").  Must be one of: " + outputMap.keys.mkString(", "))
  }

  protected def decode(ii: Int, meta: FEInfo): String = {
    // An empty model argument falls back to the model recorded in the input metadata.
    val mod = if (model != "") Model(model) else meta.model

    // These checks run while startM builds the job command, so a bad setting fails before the job
    // is queued.
    checkPreconditions(mod)
    prepareCmdContext(ii)

    cmd(ii, meta, mod, fn(ii, "scp"), fn(ii, "out"), dictionary)
  }

  protected def prepareCmdContext(ii: Int): Unit = {
    // the lattice config is shared by all batches, so only the first one writes it
    if (ii == 0) {
      // With a lattice directory, each lattice is piped through gzip to "$.gz". Together with "-z
      // lat" this gives the ".lat.gz" names that collectorM builds.
      withPrintStream("lattice.cfg") { f: PrintStream =>
        if (latticeDir != "") {
          f.println(s2path("HNETOFILTER     = '%s | gzip -c > $.gz'") % (exe("oct")))
          f.println("FIXBADLATS      = T")
        }
        f.println("RAWMITFORMAT = T")
        f.println("STARTWORD    = <s>")
        f.println("ENDWORD      = </s>")
        // trace config
        f.println("HADAPT:TRACE      = 61")
        f.println("HMODEL:TRACE      = 512")
      }
    }
  }

  override def collectorM(q: JobQ, in: Iterable[SegmentedFeatureFile], ii: Int, meta: FEInfo): Vector[(FEInfo, Iterable[DecoderOutput])] = {

    val mlf = Transcript.MLF(fn(ii, "out"), outputMap(outputType.toLowerCase)._1)
    
    Vector(meta -> ((in.map { sf =>
      DecoderOutput(
        sf.fn,
        sf.segments.filter { s => mlf isDefinedAt s.name }.map { s => RecoSegment(s.name, s.start, s.end, mlf(s.name), if (latticeDir != "") (s2path(latticeDir) / s.name) + ".lat.gz" else null) },
        sf)
    })))
  }
}

object LVDecode {
  def apply(
    model: String = "",
    lm: String = "",
    dictionary: String = "",
    pruneOptions: String = "",
    pronWeight: Float = 0.0f,
    lmWeight: Float = 1.0f,
    wordPenalty: Float = 0.0f,
    outputType: String = "phones",
    latticeDir: String = "",
    hdecodeBinary: String = "HDecode")(
      implicit log: Log, tmpdir: Arg[String], Qfactory: JobQFactory): LVDecode =
    new LVDecode(
      model, lm, dictionary, pruneOptions,
      pronWeight, lmWeight, wordPenalty, outputType,
      latticeDir, hdecodeBinary)

}
