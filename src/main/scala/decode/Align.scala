/*
 * Runs forced alignment with HVite over groups of segmented feature files, where each group is
 * indexed by ii. For group 0 only, startM writes the shared master label file from the
 * transcripts, and a dictionary when needed. For every group it then writes an scp list and an
 * expand.cfg and queues one HVite command. collectorM reads that group's HVite output label file
 * and turns each segment listed in it into a RecoSegment. Both methods look up outputType
 * case-insensitively in outputMap, so the HVite flags and the label translators always come from
 * the same entry.
 */
package decode
import Utils._
import corpus._
import fe._

case class Align(@arg(name="models", help="Use these specific models for forced alignment (use metadata models if these are not specified)")
                 var models:String = "",
                 @arg(name="dictionary", help="Override either the metadata or models/dict dictionary with this one")
                 var dictionary:String = "",
                 @arg(name="output-type", help="output 'words', 'words+sil', 'words+phones', 'phones' or 'states'")
                 var outputType:String = "phones",
                 @arg(name="lc-expand", help="Expand left context")
                 var lcExpand:Boolean = true,
                 @arg(name="rc-expand", help="Expand right context")
                 var rcExpand:Boolean = true,
                 @arg(name="align-transcript", help="Force align input against this set of transcripts")
                 var alignTranscript:String = "",
                 @arg(name="transcript-format", help="Format of align-transcript")
                 var transcriptFormat:String = "swb",
                 @arg(name="pron-weight", help="Dictionary pronunciation probability weight")
                 var pronWeight:Float = 1f)
                (implicit val log:Log,
                 val tmpdir:Arg[String],
                 val Qfactory:JobQFactory) extends Decode with AlignTranscript with SVDecoderSupport {
  var out = new collection.mutable.ArrayBuffer[Iterable[SegmentedFeatureFile]]()

  def doitM(f:SegmentedFeatureFile, m:FEInfo):DecoderOutput = {
    assert(false, "ERROR: This isn't implemented yet!")
    null
  }

  // store the different flavors of align outputs in one handy place:
  //  outputMap is a map from the outputType to an Array of label translators, and a flags string for HVite
  val outputMap = collection.mutable.Map(("phones"       -> (PMLF  , "-o W -m")),
                                         ("words"        -> (WMLF  , "-o M")),
                                         ("words+sil"    -> (WPMLF , "-m")),
                                         ("words+phones" -> (WPMLF , "-m")),
                                         ("states"       -> (WPSMLF, "-o W -f")))

  override def startM(q:JobQ, in:Iterable[SegmentedFeatureFile], ii:Int, meta:FEInfo) = {
    s2f(dir(ii)).mkdirs
    // The lookup lowercases outputType, so "Phones" is accepted. An unknown type fails here, after
    // the directory has been created but before any checkpoint or job is queued.
    assert(outputMap isDefinedAt outputType.toLowerCase, "ERROR: Illegal output type specified ("+outputType+").  Must be one of: " + outputMap.keys.mkString(", "))

    // Only group 0 writes fn("mlf") and fn("dict"), but the HVite command of every group reads
    // them.
    if (ii == 0) {
      // write out the master label file from the transcripts
      q.checkpoint(jobName + "-write-mlf", 0) {
        // load the transcripts from disk or metadata
        val trans = transcript(meta)
        trans.writeMLF(fn("mlf"))
      }
      if (models == "") {
        // write out the dictionary file
        if (dictionary == "")
          meta.dictionary.write(fn("dict"))
      }
    }

    // write out the scp file (with suffix replaced when transforms are in use)
    q.checkpoint(jobName(ii) + "-write-scp", 0) {
      // When the metadata carries transforms, the scp entries get a suffix added.
      if (metaHasTransforms(meta)) {
        writeSCPAddSuffix(fn(ii, "scp"), in, meta)
      } else
        writeSCP(fn(ii, "scp"), in, meta)
    }

    withPrintStream(ii, "expand.cfg") { f =>
      for (l <- genConfig(lcExpand, rcExpand, false)) f.println(l)
    }

    // decode using HVite
    val model = if (models == "") meta.model else train.Model(models)
    // An explicit dictionary always wins. Otherwise the metadata dictionary written above is used,
    // or else the dict inside the models directory: for example, models="/m" with no dictionary
    // gives "/m/dict".
    val dict  = if (dictionary != "") dictionary
                else if (models == "") fn("dict")
                else s2path(models) / "dict"
    assert(model.hmmlist != null && model.hmmdefs != null && model.macros != null)
    // if we're using adaptation, then we need to construct a special model argument
    val adaptedOptions = if (metaHasTransforms(meta))
      // Adaptation appends -E with the path of the last transform and " t" plus the transform
      // count, so three transforms give "-E <last path> t3".
      getTransformOptions(ii, meta, model) + " -E " + meta.transforms.last.getPath + " t" + meta.transforms.length
    else
      ""
    // HVite writes its labels to fn(ii, "out"), which collectorM later parses. The -r option
    // carries pronWeight.
    q.add(jobName(ii),
          s2path("%s -l '*' %s -a -C %s %s -i %s -y lab -I %s -r %s -S %s %s %s") %
          (exe("HVite"),
           outputMap(outputType.toLowerCase)._2,
           fn(ii, "expand.cfg"),
           model.toHTK + adaptedOptions,
           fn(ii, "out"),
           fn("mlf"),
           pronWeight,
           fn(ii, "scp"),
           dict,
           model.hmmlist))
  }

  override def collectorM(q:JobQ, in:Iterable[SegmentedFeatureFile], ii:Int, meta:FEInfo):Vector[(FEInfo, Iterable[DecoderOutput])] = {
    import Transcript._
    val outPath = fn(ii, "out")
    val translators = outputMap(outputType.toLowerCase)._1
    // "words+sil" promotes silence using elevateSil("<s>"), while every other type keeps the label
    // levels unchanged with idLevels.
    val mlf = MLF(outPath,
                  translators,
                  if (outputType.toLowerCase == "words+sil") elevateSil("<s>")
                  else idLevels)
    // put things back into RecoSegment case class
    Vector(meta -> (in.map { sf =>
      // Segments whose name has no entry in the MLF are dropped. The kept ones get their labels by
      // looking up the segment name.
      DecoderOutput(sf.fn,
                    sf.segments.filter(s => mlf isDefinedAt s.name).map(s => RecoSegment(s.name, s.start, s.end, mlf(s.name), null)),
                    sf)
    }))
  }
}
