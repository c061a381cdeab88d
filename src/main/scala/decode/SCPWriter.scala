/*
 * Writes script files with one line per feature segment, rendered at the frame rate from meta. The
 * overloads take one feature file or many, and lines from many files go into the same output in
 * iteration order. The PrintStream is UTF-8 and flushes on each println.
 */
package decode

import fe._

import java.io.PrintStream
import java.io.BufferedOutputStream
import java.io.FileOutputStream

trait SCPWriter {
  def writeSCP(scpfn: String, sf: SegmentedFeatureFile, meta: FEInfo) {
    val scp = new PrintStream(new BufferedOutputStream(new FileOutputStream(scpfn)), true, "UTF8")
    sf.segments.foreach(s => scp.println(sf.toHTK(s, meta.frate)))
    scp.close
  }

  def writeSCP(scpfn: String, in: Iterable[SegmentedFeatureFile], meta: FEInfo) {
    val scp = new PrintStream(new BufferedOutputStream(new FileOutputStream(scpfn)), true, "UTF8")
    for (f <- in) {
      f.segments.foreach(s => scp.println(f.toHTK(s, meta.frate)))
    }
    scp.close
  }
  
  /**
   * Same as the many-file writeSCP, except that each line is rendered by toHTKWithSuffix.
   */
  def writeSCPAddSuffix(scpfn: String, in: Iterable[SegmentedFeatureFile], meta: FEInfo) {
    val scp = new PrintStream(new BufferedOutputStream(new FileOutputStream(scpfn)), true, "UTF8")
    for (f <- in) {
      f.segments.foreach(s => scp.println(f.toHTKWithSuffix(s, meta.frate)))
    }
    scp.close
  }
}
