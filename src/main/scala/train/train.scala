package train

import Utils._
import corpus.Transcript

/** A models directory: hmmlist, hmmdefs, macros and the rtree directory; a missing file is null. */
case class Model(path: String) {
  private def file(name: String) = if (s2f(path / name).exists) path / name else null
  val hmmlist: String = file("hmmlist")
  val hmmdefs: String = file("hmmdefs")
  val macros: String = file("macros")
  val rtreeDir: String = path / "rtree"
  def toHTK: String = sprintf("-H %s -H %s", macros, hmmdefs)
}

/** A stage that writes its results into outdir. */
trait OutputStage {
  def outdir: String
  def out(name: String): String = { s2f(outdir).mkdirs(); outdir / name }
}

case class Train411(trans: Transcript)
