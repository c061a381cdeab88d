/*
 * Registers decoding, processing-stage and e-mail options into the shared config, then run
 * evaluates the decoder and mails a completion summary with the output and saved config.
 */
package decode

import Utils._

object driver extends Utils.PipeRunner with DecodeSupport[Unit] with Utils.EmailSupport {
  s2f("tmp").mkdir // Make sure tmp folder exists
  val program = "decode"
  /**
   * Default stage chain for decoding, overridable from the command line.
   */
  val decprocess = Arg[String]("1 = 0   :> decode.Splitter -> fe.CepFE -> fe.Norm -> fe.NN -> decode.HybridDecode", "Decoding process description")

  val name = Arg[String]("", "Experiment Name (should be non-numeric)")
  val desc = Arg[String]("", "A verbose description for this run")
  config += "Decoding Options" -> setupDecodeArgs()
  config += "Processing Stages" -> Params("decprocess" -> decprocess)
  config += "E-mail Experiment Options" -> Params("name" -> name, "desc" -> desc)

  override def run(args: Array[String]) {
    // Referenced only for its effect; the value is discarded.
    decoder
    val body = s"exp_name: $name\ndesc: $desc\nstatus: completed\ndecfn: $decode\n"
    // The config is written before sending, so its file accompanies the results.
    sendResults("hybrid-decode", name, body, output, config.write(tmpdir / "config"))
  }

}
