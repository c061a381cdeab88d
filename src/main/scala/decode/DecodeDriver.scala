/*
 * Runs a configurable decoding pipeline as a program and returns front-end info together with the
 * collected decoder outputs. Options are registered into named config groups when the object is
 * built. Run then calls decodeAll and reads the pipe chosen by outputidx, merging the outputs of
 * all its parts.
 */
package decode

import Utils._
import fe.FEInfo

class DecodeDriver extends PipeEntryPoint[(FEInfo,Iterable[DecoderOutput])] with DecodeSupport[(FEInfo,Iterable[DecoderOutput])] with EmailSupport {
    // --------------------
    // options
    // --------------------
    val program = "decode"
    val decprocess = Arg[String]("1 = 0   :> decode.Splitter -> fe.CepFE -> fe.Norm -> fe.NN -> decode.HybridDecode",desc="Decoding process description")
    val name = Arg[String]("",desc="Experiment Name (should be non-numeric)")
    val desc = Arg[String]("",desc="A verbose description for this run")

    val useRunLock = Arg(true,desc="Use a runlock when running.")

    config += "Decoding Options" -> setupDecodeArgs()
    config += "Processing Stages" -> Params( "decprocess" -> decprocess )
    config += "E-mail Experiment Options" -> Params( "name" -> name, "desc" -> desc )
    config += "RunLock" -> Params( "useRunLock" -> useRunLock )

    override def setupRunLock(): Unit = {
        // When useRunLock is false, no run lock is set up at all.
        if (useRunLock.b){
            super.setupRunLock()
        }
    }

    // --------------------
    // entry point
    // --------------------
    def run( args : Array[String] ) : (FEInfo,Iterable[DecoderOutput]) = {
        // do processing
        val out = decodeAll

        // The result of decodeAll is indexed by pipe id, so an outputidx with no entry stops the
        // run here with this message.
        assert( out.isDefinedAt(outputidx.i),
                "ERROR: decode process did not have a pipe with id = " + outputidx + " that generated output." )

        // the FE info is taken from the first output; the decoder outputs of all parts are concatenated
        out(outputidx.i).head._1.asInstanceOf[FEInfo] -> out(outputidx.i).map(_._2.asInstanceOf[Iterable[DecoderOutput]]).reduceLeft(_ ++ _)
    }
} // DecodeDriver
/**
 * Factory that builds a driver with default option values.
 */
object DecodeDriver { def apply() = new DecodeDriver() }
