/*
 * Runs the command-line programs end to end: driver writes its output listing, mails it and
 * replays from its saved config. labdriver writes lab files, and DecodeDriver returns its outputs
 * and honours its run lock.
 */
package decode

import org.scalatest.funsuite.AnyFunSuite

import Utils._

class ProgramsSuite extends AnyFunSuite {
  val f = new Fixture
  import f._
  val dproc = "1 = 0 :> " + hybrid(", trace-flags=3")

  test("driver writes the outputs, mails them with the config, and reads the same options from a config file") {
    val box = s2f("stubs/mailbox")
    // Deleting the mailbox first means the later read sees only this run's message.
    box.delete()
    driver.main(Array("--decode", list, "--tmpdir", d + "/dt", "--output", d + "/out.txt", "--email", "me@example.org", "--decprocess", dproc))
    val out = new FileLines(d + "/out.txt").toSeq
    // Output paths name the NN stage's numbered working directory, so the expected lines use the
    // newest id.
    assert(out == Seq("File: " + d + "/dt/NN-" + latestId("dt", "NN") + "/a.post", "hello(0.00,0.50) world(0.50,1.00) (name: a, start: 0.00, end: 1.00)", "END",
      "File: " + d + "/dt/NN-" + latestId("dt", "NN") + "/b.post", "hello(0.00,0.40) world(0.40,0.80) (name: b, start: 0.00, end: 0.80)", "END"))
    val mail = new FileLines(box.getPath).mkString("\n")
    assert(mail.contains("To: me@example.org") && mail.contains("status: completed") && mail.contains("output: " + d + "/out.txt") &&
      mail.contains("decprocess = " + dproc))
    // The run saved its options in dt/config; replaying with mail off must give the same lines
    // once the NN-id directories, new for each run, are masked.
    driver.main(Array("--config", d + "/dt/config", "--output", d + "/out2.txt", "--email", ""))
    assert(new FileLines(d + "/out2.txt").toSeq.map(_.replaceAll("NN-\\d+", "")) == out.map(_.replaceAll("NN-\\d+", "")))
    assert(fails(DecodeDriver().start(Array("--decprocess", dproc))).contains("A decode input must be specified!"))
    assert(fails(decode(dproc, "--output-index", "5")).contains("did not have a pipe with id = 5"))
  }

  /**
   * Greatest id among a stage's directories, compared as strings.
   */
  def latestId(tmp: String, stage: String) = new java.io.File(d, tmp).listFiles.map(_.getName).filter(_.startsWith(stage + "-")).map(_.drop(stage.length + 1)).max

  test("labdriver writes word and phone lab files with absolute times") {
    // Samples 4000 to 8000 at 8000 Hz are 0.5 to 1.0 s, and lab times add that start, so hello
    // begins at 0.5.
    labdriver.main(Array("--decode", write("seglist", "a1 4000 8000 " + a + "\n"), "--tmpdir", d + "/lt", "--labdir", d, "--decprocess", dproc))
    assert(new FileLines(d + "/a.words.lab").toSeq == Seq("0.5 0.75 hello 0.0", "0.75 1.0 world 0.0"))
    assert(new FileLines(d + "/a.phones.lab").head == "0.5 0.56 hh 0.0")
  }

  test("DecodeDriver returns the FEInfo and outputs; a held run lock refuses a second run unless useRunLock is false") {
    val (info, out) = decode(dproc)
    // A finished run removes its lock; a lock file left in place refuses the next run unless
    // useRunLock is false.
    assert(info.srate == 8000f && words(out) == Seq("a:hello world", "b:hello world") && !s2f(d + "/tmp/decode.lock").exists)
    s2f(d + "/tmp/decode.lock").createNewFile()
    assert(fails(decode(dproc)).contains("decode.lock is held by another run"))
    assert(words(decode(dproc, "--useRunLock", "false")._2).size == 2)
  }
}
