/*
 * Typed settings: an Arg holds a mutable value and a parser picked from its type, Params keeps
 * Args by key in insertion order, and Config groups Params into named sections. A Config can be
 * written to a "key = value" file, read back from one, or set key by key from command-line
 * options. Keys are looked up across all sections at once, so a later section's key hides an
 * earlier one with the same name.
 */
package Utils

import scala.collection.mutable
import scala.util.matching.Regex

/** Marks a stage constructor parameter; an empty name means the parameter's own name. */
class arg(name: String = "", help: String = "") extends scala.annotation.StaticAnnotation

object ArgRW {
  val readString: String => String = s => s
  val readFloat: String => Float = _.toFloat
  val readInt: String => Int = _.toInt
  val readBoolean: String => Boolean = _.toBoolean
}

/** A typed setting with a description, settable from the command line or a config file. */
class Arg[T](var value: T, val desc: String = "", reader: String => T = null) {
  /**
   * With no reader given, the parser is picked from the runtime type of the initial value:
   * Arg(0.5f).set("2") stores 2.0f. A null initial value matches no case and falls to readString.
   */
  private val read: String => T = if (reader != null) reader else (value match {
    case _: Float => ArgRW.readFloat
    case _: Int => ArgRW.readInt
    case _: Boolean => ArgRW.readBoolean
    case _ => ArgRW.readString
  }).asInstanceOf[String => T]

  def set(s: String): Unit = value = read(s)
  def s: String = value.toString
  def f: Float = value.asInstanceOf[Float]
  def i: Int = value.asInstanceOf[Int]
  def b: Boolean = value.asInstanceOf[Boolean]
  def /(other: String): String = s2path(s) / other
  override def toString: String = s
  override def hashCode: Int = value.hashCode
  /**
   * Arg compares equal both to another Arg with an equal value and to a bare value, so email == ""
   * compares the wrapped string; hashCode is the value's so it agrees with this.
   */
  override def equals(o: Any): Boolean = o match {
    case a: Arg[_] => value == a.value
    case v => value == v
  }
}

object Arg {
  def apply[T](value: T, desc: String = "", reader: String => T = null) = new Arg[T](value, desc, reader)
}

class Params[T] extends mutable.LinkedHashMap[String, T]

object Params {
  def apply(kv: (String, Arg[_])*): Params[Arg[_]] = { val p = new Params[Arg[_]]; p ++= kv; p }
}

/** Named sections of settings; written as "key = value" lines under "[Section]" headers. */
case class Config(sections: Vector[(String, Params[Arg[_]])] = Vector()) {
  def +(section: (String, Params[Arg[_]])): Config = Config(sections :+ section)

  def args: Map[String, Arg[_]] = sections.flatMap(_._2).toMap

  def write(path: String): String = {
    withPrint(path) { f =>
      for ((name, params) <- sections) {
        f.println("[" + name + "]")
        for ((k, a) <- params) {
          f.println("# " + a.desc)
          // Backslashes are escaped before newlines so every value stays on one line; read undoes
          // this, turning "\n" into a newline and "\x" into x.
          f.println(k + " = " + a.s.replace("\\", "\\\\").replace("\n", "\\n"))
        }
        f.println()
      }
    }
    path
  }

  def read(path: String): Unit = {
    // Lines whose key would begin with '#', '[' or nothing (comments, section headers, blank
    // lines) don't match and are skipped by the pattern in the for, so the sections of the file
    // are ignored and keys are found across all sections.
    val KV = """^\s*([^#\[\s][^=]*?)\s*=\s*(.*?)\s*$""".r
    val Escape = """\\(.)""".r
    for (KV(k, v) <- new FileLines(path))
      set(k, Escape.replaceAllIn(v, m => if (m.group(1) == "n") "\n" else Regex.quoteReplacement(m.group(1))))
  }

  def set(key: String, value: String): Unit =
    // An unknown key stops the run with the usage text.
    args.getOrElse(key, throw Fatal("ERROR: unknown option: " + key + "\n" + usage)).set(value)

  def usage: String = (for ((name, params) <- sections; (k, a) <- params)
    yield sprintf("  --%-20s %s [%s] (%s)", k, a.desc, a.s, name)).mkString("Options:\n", "\n", "")
}
