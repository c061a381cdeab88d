/*
 * Checks pipeline descriptors, the parallel job queue, config round trips and the % format helper.
 * Recorder is a small parallel stage for these checks: for each part it queues shell jobs and
 * reads their output file back when collecting, and with fail set its second command exits with
 * code 3, so the failure report can be tested.
 */
package decode

import org.scalatest.funsuite.AnyFunSuite

import Utils._

/** Queues two commands a part, then reads back what they wrote. */
class Recorder(@arg(name = "fail", help = "") var fail: Boolean = false)(implicit val log: Log, val tmpdir: Arg[String], val Qfactory: JobQFactory)
  extends Processor with ParallelProcessM[Any, Any, String] {
  /**
   * For ii 0 and input 1, 2 the first command echoes 0 1 2 into that part's out file; mkString
   * puts a space before every item, so an empty part writes only the index.
   */
  def startM(q: JobQ, in: Iterable[Any], ii: Int, meta: Any): Unit =
    q.add(jobName(ii), "echo " + ii + in.mkString(" ", " ", "") + " > " + fn(ii, "out"), if (fail) "exit 3" else "echo done >> " + fn(ii, "out"))
  def collectorM(q: JobQ, in: Iterable[Any], ii: Int, meta: Any) = Vector(meta -> new FileLines(fn(ii, "out")).toList)
}

class UtilsSuite extends AnyFunSuite {
  val f = new Fixture
  import f._
  /**
   * Unless given, the input is one meta m that carries 1, 2, 3; the result is indexed by pipe
   * number.
   */
  def pipe(dproc: String, in: Vector[(Any, Iterable[Any])] = Vector("m" -> List(1, 2, 3))) = pipeline.runMetaPipeDescriptor(dproc, in)

  test("descriptors build stages from named and default arguments, and name what is wrong") {
    // A newline separates pipes just as a semicolon does; pipe 3 reads pipe 1's two parts, and
    // with parts given as the quoted string '1' it merges them back into one.
    val out = pipe("1 = 0 :> decode.Splitter(parts=2); 2 = 0 :> decode.Splitter\n3 = 1 :> decode.Splitter(parts='1')")
    assert(out(1) == Vector("m" -> List(1, 2), "m" -> List(3)) && out(2).size == 3 && out(3) == Vector("m" -> List(1, 2, 3)))
    assert(fails(pipe("1 = 0 :> decode.Splitter(pieces=2)")).contains("unknown argument pieces of stage decode.Splitter"))
    assert(fails(pipe("1 = 0 :> decode.Nope")).contains("unknown stage class: decode.Nope"))
    assert(fails(pipe("1 0 :> decode.Splitter")).contains("malformed pipe"))
    assert(fails(pipe("1 = 4 :> decode.Splitter")).contains("pipe 4 is not defined"))
  }

  test("a parallel stage starts every part, runs the queue, then collects every part; a failed job names its log") {
    val out = pipe("1 = 0 :> decode.Splitter(parts=2) -> decode.Recorder")
    assert(out(1) == Vector("m" -> List("0 1 2", "done"), "m" -> List("1 3", "done")))
    val msg = fails(pipe("1 = 0 :> decode.Recorder(fail=true)"))
    assert(msg.matches("(?s)ERROR: job Recorder-\\d+-0 failed, see .*/logs/Recorder-\\d+-0.log.*exit code 3.*"))
  }

  test("a config file written by config.write reads back") {
    val (x, y) = (Arg("a b", "x"), Arg(2.5f, "y"))
    val c = Config() + ("S" -> Params("x" -> x, "y" -> y))
    val path = c.write(d + "/c.cfg")
    x.value = "changed"; y.value = 0f
    c.read(path)
    assert(x == "a b" && y.f == 2.5f)
    // A value with newlines and a backslash must come back unchanged after write and read.
    x.value = "1 = 0 :> a\n2 = 1 :> b\\c"
    c.write(path); x.value = ""; c.read(path)
    assert(x.s == "1 = 0 :> a\n2 = 1 :> b\\c")
    assert(fails(c.set("z", "1")).contains("unknown option: z"))
  }

  test("% formats with a tuple, a Seq or one value") {
    assert(("%s-%d" % ("a", 3)) == "a-3" && ("%s" % Seq("x")) == "x" && ("%s %s" % Seq(1, 2)) == "1 2" && ("<%s>" % (1, 2).toString) == "<(1,2)>")
  }
}
