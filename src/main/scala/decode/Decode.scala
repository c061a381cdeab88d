/*
 * Decode an audio stream
 */

package decode

import Utils.ComposableM
import Utils.ParallelProcessM
import Utils.Processor
import Utils.s2path
import fe.FEInfo
import fe.SegmentedFeatureFile
import train.Model

/*
 * Generic decoder
 */
abstract class Decode
  extends Processor with ParallelProcessM[SegmentedFeatureFile, FEInfo, DecoderOutput] with ComposableM[SegmentedFeatureFile, FEInfo, DecoderOutput]
          with SCPWriter
{
  /**
   * Treats a null transform list and an empty one alike.
   */
  protected def metaHasTransforms(meta : FEInfo) = meta.transforms != null && !meta.transforms.isEmpty

  // One " -J <dir> t<count>" option per transform already applied
  private def getPreviousTransforms(meta : FEInfo) = {
    // Stays empty when meta.transforms is null, so no -J options are emitted.
    var previousTransformDirs = ""
    if (meta.transforms != null) {
      for (transform <- meta.transforms) {
        // Every entry carries the total count, not its own position: transforms a and b give " -J
        // a t2 -J b t2".
        previousTransformDirs += " -J " + transform.getPath + " t" + meta.transforms.length
      }
    }
    previousTransformDirs
  }

  /**
   * Subclasses can override this to change the flag placed before the previous-transform options.
   */
  protected def getTransformOptionFlag = " -k "

  /**
   * Five -H model files under model.rtreeDir, then the transform flag, then any -J options from
   * transforms already applied.
   */
  protected def getTransformOptions(ii : Int, meta : FEInfo, model : Model) = {
    s" -H ${s2path(model.rtreeDir) / "rtree.base"} -H ${s2path(model.rtreeDir) / "rtree.tree"}" +
    s" -H ${s2path(model.rtreeDir) / "rtree-global.base"} -H ${s2path(model.rtreeDir) / "rtree-global.tree"}" +
    s" -H ${s2path(model.rtreeDir) / "global+sil.base"}" + getTransformOptionFlag + getPreviousTransforms(meta)
  }

}
