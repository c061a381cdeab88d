/*
 * Runs HVite decoding jobs using a model, a language model and a dictionary, and emits output in a
 * chosen form. The companion's apply passes named, defaulted settings to the class, which hands
 * the shared ones to LVDecode and keeps the context-expansion flags itself. checkPreconditions
 * rejects a missing model, dictionary, hmmdefs or macros, or an unknown output type.
 * prepareCmdContext writes expand.cfg for job 0. cmd then builds each job's HVite line, naming
 * that file and the flags looked up in outputMap.
 */
package decode
import Utils._
import fe._
import train._
import scala.collection.mutable.{Map => MMap}

object SVDecode {
  /**
   * Every setting has a default, so callers name only what they change. log, tmpdir and Qfactory
   * must be in implicit scope and are passed to the constructor unchanged.
   */
  def apply (
    lcExpand:      Boolean           = false,
    rcExpand:      Boolean           = false,
    model:         String            = "",
    lm:            String            = "",
    dictionary:    String            = "",
    pruneOptions:  String            = "",
    pronWeight:    Float             = 0.0f,
    lmWeight:      Float             = 1.0f,
    wordPenalty:   Float             = 0.0f,
    outputType:    String            = "phones",
    latticeDir:    String            = ""
  )(
    implicit log:  Log,
    tmpdir:        Arg[String],
    Qfactory:      JobQFactory
  ) = new SVDecode (lcExpand, rcExpand, model, lm, dictionary, pruneOptions, pronWeight, lmWeight, wordPenalty, outputType, latticeDir)
}

/**
 * Only lcExpand and rcExpand are kept here as fields; all other settings go to the LVDecode
 * constructor.
 */
class SVDecode (
  @arg(name="lc-expand", help="Expand left context") var lcExpand        : Boolean = false,
  @arg(name="rc-expand", help="Expand right context") var rcExpand       : Boolean = false,
  @arg(name="model", help="A models directory containing a standard model (written by SyncModels), if one is not specified, the model from the input metadata will be used") var _model: String = "",
  @arg(name="lm", help="Grammar file in SRILM format.  This must be a 2 or 3 gram LM. [REQUIRED]") var _lm: String = "",
  @arg(name="dictionary", help="A dictionary in HTK format for decoding [REQUIRED]") var _dictionary: String = "",
  @arg(name="prune-options", help="Pruning configuration for main, word-end and model-end beams [REQUIRED]") var _pruneOptions: String = "",
  @arg(name="pron-weight", help="Dictionary pronunciation probability scale factor") var _pronWeight: Float = 0.0f,
  @arg(name="lm-weight", help="Language model weight") var _lmWeight: Float = 1.0f,
  @arg(name="word-penalty", help="Word insertion penalty") var _wordPenalty: Float = 0.0f,
  @arg(name="output-type", help="output 'words', 'words+sil', 'words+phones', 'phones' or 'states'") var _outputType: String = "phones",
  @arg(name="lattice-dir", help="If defined, output lattices in this directory") var _latticeDir: String = ""
)(implicit log:Log, tmpdir:Arg[String], Qfactory:JobQFactory) extends LVDecode (_model, _lm, _dictionary, _pruneOptions, _pronWeight, _lmWeight, _wordPenalty, _outputType, _latticeDir) with SVDecoderSupport {

  // output type -> (MLF arc builders, HVite output flags)
  override val outputMap: MMap[String, (Array[(Symbol, Float, corpus.Node) => corpus.Arc], String)] = MMap(
    "phones"       -> (corpus.PMLF,   "-o W -m"),
    "words"        -> (corpus.WMLF,   "-o M"),
    "words+sil"    -> (corpus.WPMLF,  "-m"),
    "words+phones" -> (corpus.WPMLF,  "-m"),
    "states"       -> (corpus.WPSMLF, "-o W -f")
  )

  override def checkPreconditions(model:Model) {
    assert(model != null, "Must specify a model!")
    assert(dictionary != "", "Must specify a decoding dictionary")
    assert(model.hmmdefs != null && model.macros != null, "Need both hmmdefs and macros to be set.")
    // The map keys are lowercase and the type is lowercased before the lookup, so "Words" passes.
    // An unknown type fails with the list of valid keys.
    assert(outputMap.isDefinedAt(outputType.toLowerCase),
      "ERROR: Illegal output type specified (" + outputType + ").  Must be one of: " + outputMap.keys.mkString(", "))
  }

  override def prepareCmdContext(ii:Int) {
    // The config is written only when ii is 0, and every job's command refers to it through
    // fn("expand.cfg"), so all jobs share that one file.
    if (ii == 0) {
      withPrintStream("expand.cfg") { f =>
        genConfig(lcExpand,  rcExpand,  true).foreach(f.println(_))
      }
    }
  }

  // cmd: builds the HVite command line for job ii
  override def cmd (ii:Int, meta:FEInfo, model:Model, scp:String, out:String, dict:String):String = {
    // When the metadata has no transforms, the suffix is empty and only model.toHTK is passed.
    val adaptedOptions = if (metaHasTransforms(meta))
      getTransformOptions(ii, meta, model)
    else
      ""

    // The twelve slots are filled in order: executable, config, the pron, LM and penalty scales
    // (-r, -s, -p), output flags, model plus adaptation options, script (-S), out (-i), lm after
    // -w, then dictionary and hmm list. For "words", the flags slot becomes "-o M".
    s2path("%s -T 1 -C %s -r %s -s %s -p %s -l '*' -y lab %s %s -S %s -i %s -w %s %s %s") %
      (exe("HVite"), fn("expand.cfg"), // config file
        pronWeight, lmWeight, wordPenalty, // pron prob, LM & insertion penalty
        outputMap(outputType.toLowerCase)._2,
        model.toHTK + adaptedOptions, scp, out, // in/out data
        lm, dict, model.hmmlist ) // LM, dictionary and hmm list
  }
}
