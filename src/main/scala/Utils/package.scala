import java.io.{File, FileOutputStream, PrintStream}

import scala.jdk.CollectionConverters._

/**
 * Small helpers shared by every stage: logging, formatting, file and path handling.
 */
package object Utils {
  type Partitions[M, T] = Vector[(M, Iterable[T])]

  case class Fatal(msg: String) extends RuntimeException(msg)

  class Log {
    /** Writes "LEVEL: message"; the message is formatted only when arguments are given. */
    def apply(level: String, fmt: String, args: Any*): Unit =
      Console.err.println(level + ": " + (if (args.isEmpty) fmt else sprintf(fmt, args: _*)))
  }

  def sprintf(fmt: String, args: Any*): String = fmt.format(args: _*)

  def toS(arg: Any): String = arg.toString

  class RichFile(path: String) extends File(path) {
    def isWriteableDirectory: Boolean = isDirectory && canWrite
  }

  implicit def s2f(path: String): RichFile = new RichFile(path)

  class Path(val path: String) {
    /** Joins two paths; an absolute right side is kept as it is. */
    def /(other: String): String = java.nio.file.Paths.get(path).resolve(other).toString

    /** Formats with the elements of a tuple or a Seq, or with one value. */
    def %(args: Any): String = args match {
      case s: Seq[_] => sprintf(path, s: _*)
      case p: Product if p.getClass.getName.startsWith("scala.Tuple") => sprintf(path, p.productIterator.toSeq: _*)
      case a => sprintf(path, a)
    }
  }

  implicit def s2path(path: String): Path = new Path(path)

  def withPrint[R](fn: String)(f: PrintStream => R): R = {
    val p = new PrintStream(new FileOutputStream(fn), false, "UTF8")
    try f(p) finally p.close()
  }

  class FileLines(fn: String) extends Iterable[String] {
    def iterator: Iterator[String] = java.nio.file.Files.readAllLines(java.nio.file.Paths.get(fn)).asScala.iterator
  }

  /** The command of an outside tool, found on PATH. */
  def exe(name: String): String =
    sys.env.getOrElse("PATH", "").split(File.pathSeparator).map(d => new File(d, name))
      .find(f => f.isFile && f.canExecute).map(_.getPath)
      .getOrElse(throw Fatal("ERROR: " + name + " was not found on PATH"))

  /** Runs a shell command, waits for it, and fails with its exit code. */
  def shell(cmd: String, log: File = null): Unit = {
    val pb = new ProcessBuilder("bash", "-c", cmd)
    if (log == null) pb.inheritIO() else pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log))
    val rc = pb.start().waitFor()
    if (rc != 0) throw Fatal("ERROR: command failed with exit code " + rc + ": " + cmd)
  }
}
