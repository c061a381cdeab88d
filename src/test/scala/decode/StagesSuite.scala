package decode

import org.scalatest.funsuite.AnyFunSuite

import Utils._

class StagesSuite extends AnyFunSuite {
  val f = new Fixture

  test("HybridDecode: grammar best path, times in seconds") {
    val (_, out) = f.run("1 = 0 :> " + f.hybrid())
    assert(f.words(out) == Seq("a:hello world", "b:hello world"))
    val seg = out.head.segments.head
    assert(seg.end == 1.0f && seg.onebest.nodes.last.time == 1.0f)
  }
}
