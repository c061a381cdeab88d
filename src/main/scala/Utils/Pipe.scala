/*
 * Drives a run: start parses "--key value" pairs into config, takes a lock file in tmpdir and
 * calls run, deleting the lock afterwards. runMetaPipeDescriptor parses a descriptor into pipes,
 * builds each stage by reflection from its class name and arguments, and passes the source pipe's
 * data through the stages in turn, each with a fresh JobQ. The results of every pipe are kept by
 * id, so a pipe may start from any pipe defined before it. PipeRunner turns Fatal and assertion
 * failures into a message and exit code 1; EmailSupport adds an email setting and mails results
 * through sendmail.
 */
package Utils

import java.io.File

import scala.collection.mutable
import scala.reflect.runtime.{universe => ru}

/**
 * A program configured by settings and run as a pipeline of stages described in a descriptor:
 * pipes "ID = SRC :> pkg.Stage(key=value, ...) -> pkg.Stage ...", separated by ";" or newlines;
 * pipe 0 is the input handed to runMetaPipeDescriptor.
 */
trait PipeEntryPoint[R] {
  val program: String
  implicit val log: Log = new Log
  implicit val tmpdir: Arg[String] = Arg("tmp", "Directory for temporary files and job logs")
  implicit val Qfactory: JobQFactory = new JobQFactory(tmpdir)
  var config: Config = Config() + ("Runtime" -> Params("tmpdir" -> tmpdir))

  private val registry = mutable.Map[String, Class[_]]()
  private var lock: File = null

  def run(args: Array[String]): R

  /** Descriptors may name a registered class by its simple name. */
  def register(classes: Class[_]*): Unit = classes.foreach(c => registry(c.getSimpleName) = c)

  /** Takes the lock file of tmpdir, refused while another run holds it. */
  def setupRunLock(): Unit = {
    s2f(tmpdir.s).mkdirs()
    val f = new File(tmpdir / (program + ".lock"))
    // createNewFile is atomic, so of two runs on the same tmpdir only one gets the lock.
    if (!f.createNewFile()) throw Fatal("ERROR: " + f.getPath + " is held by another run on " + tmpdir)
    f.deleteOnExit()
    lock = f
  }

  /** Reads the settings from the arguments (and a --config file), takes the run lock and runs. */
  def start(args: Array[String]): R = {
    if (args.contains("--help")) { println(config.usage); return null.asInstanceOf[R] }
    // An odd count is refused; "--help" was handled above, and run still receives the raw
    // arguments.
    if (args.length % 2 != 0) throw Fatal("ERROR: options are given as --key value pairs\n" + config.usage)
    val opts = args.grouped(2).map { case Array(k, v) => k.stripPrefix("--") -> v }.toVector
    // Config files are read before the other pairs, so values given on the command line override
    // file values wherever they appear.
    opts.filter(_._1 == "config").foreach(o => config.read(o._2))
    opts.filter(_._1 != "config").foreach(o => config.set(o._1, o._2))
    setupRunLock()
    try run(args) finally if (lock != null) { lock.delete(); lock = null }
  }

  def runMetaPipeDescriptor(dproc: String, feMap: Vector[(Any, Iterable[Any])]): Map[Int, Vector[(Any, Iterable[Any])]] = {
    // For "2 = 1 :> a.B(x=1) -> C" this gives id 2, source 1 and the stage text " a.B(x=1) -> C".
    val Pipe = """(?s)\s*(\d+)\s*=\s*(\d+)\s*:>(.*)""".r
    var results = Map[Int, Vector[(Any, Iterable[Any])]](0 -> feMap)
    for (pipe <- split(dproc, ";\n") if pipe.trim.nonEmpty) pipe match {
      case Pipe(id, src, stages) =>
        var data = results.getOrElse(src.toInt, throw Fatal("ERROR: pipe " + src + " is not defined before: " + pipe))
        // Stages are split at "->" only; a '-' not followed by '>' stays in the text, as in
        // "min-count=3".
        for (stage <- split(stages, "-", ">")) data = runStage(build(stage.trim), data)
        // A pipe that reuses an id replaces the earlier result.
        results += id.toInt -> data
      case _ => throw Fatal("ERROR: malformed pipe in descriptor: " + pipe)
    }
    results
  }

  /**
   * A parallel stage gets startM on every part, one queue run, then collectorM on every part in
   * order, and the outputs are concatenated; an aggregator gets all parts at once. The final
   * q.run() runs jobs queued during collection or combining.
   */
  private def runStage(stage: Any, data: Vector[(Any, Iterable[Any])]): Vector[(Any, Iterable[Any])] = {
    val q = Qfactory.make()
    val out = stage match {
      case p: ParallelProcessM[_, _, _] =>
        val pp = p.asInstanceOf[ParallelProcessM[Any, Any, Any]]
        for (((m, in), ii) <- data.zipWithIndex) pp.startM(q, in, ii, m)
        q.run()
        for (((m, in), ii) <- data.zipWithIndex; r <- pp.collectorM(q, in, ii, m)) yield r
      case a: GeneralAggregatorM[_, _, _] => a.asInstanceOf[GeneralAggregatorM[Any, Any, Any]].combineM(q, data)
      case s => throw Fatal("ERROR: " + s.getClass.getName + " is not a pipeline stage")
    }
    q.run()
    out
  }

  /** Splits at separator characters (or at a two-character separator) outside quotes and parentheses. */
  private def split(s: String, seps: String, second: String = ""): Seq[String] = {
    val parts = mutable.ArrayBuffer(new StringBuilder)
    // quote holds the open quote character, with ' ' meaning none; depth counts open parentheses.
    var (depth, quote, i) = (0, ' ', 0)
    while (i < s.length) {
      val c = s(i)
      if (quote != ' ') { if (c == quote) quote = ' ' }
      else if (c == '"' || c == '\'') quote = c
      else if (c == '(') depth += 1
      else if (c == ')') depth -= 1
      // For "a->b" the '-' matches with ">" at i+1, so i moves past '>' as well and the parts are
      // "a" and "b".
      if (quote == ' ' && depth == 0 && seps.contains(c) && (second == "" || s.startsWith(second, i + 1))) {
        parts += new StringBuilder; i += second.length
      } else parts.last += c
      i += 1
    }
    // Empty input yields one empty part, which callers filter out.
    parts.map(_.toString).toSeq
  }

  /** Builds a stage "pkg.Class(key=value, ...)" through its primary constructor. */
  private def build(spec: String): Any = {
    // The greedy (.*) runs to the last ')', so nested parentheses stay in the argument text.
    val Stage = """(?s)([\w.$]+)\s*(?:\((.*)\))?""".r
    val (name, argText) = spec match {
      case Stage(n, a) => (n, if (a == null) "" else a)
      case _ => throw Fatal("ERROR: malformed stage in descriptor: " + spec)
    }
    // Registered simple names are tried before fully qualified names.
    val cls = registry.getOrElse(name, try Class.forName(name) catch {
      case _: ClassNotFoundException => throw Fatal("ERROR: unknown stage class: " + name)
    })
    val given = split(argText, ",").filter(_.trim.nonEmpty).map { kv =>
      val (k, v) = kv.span(_ != '=')
      if (v.isEmpty) throw Fatal("ERROR: malformed argument '" + kv + "' of stage " + name)
      // One pair of matching quotes is removed: x="a b" gives a b.
      k.trim -> v.drop(1).trim.replaceAll("""^(["'])(.*)\1$""", "$2")
    }.toMap
    val mirror = ru.runtimeMirror(cls.getClassLoader)
    val cs = mirror.classSymbol(cls)
    // Touched so the class symbol is completed before its constructor and annotations are read.
    cs.typeSignature
    val ctor = cs.primaryConstructor.asMethod
    val params = ctor.paramLists.headOption.getOrElse(Nil)
    // The key is the non-empty name given to @arg, else the parameter name without a leading '_':
    // @arg("lm") _lmFile gives "lm", _beam gives "beam".
    def key(p: ru.Symbol) = p.annotations.find(_.tree.tpe =:= ru.typeOf[arg]).flatMap(_.tree.children.tail.headOption)
      .collect { case ru.Literal(ru.Constant(n: String)) if n != "" => n }
      .getOrElse(p.name.decodedName.toString.stripPrefix("_"))
    val keys = params.map(key)
    for (k <- given.keys if !keys.contains(k)) throw Fatal("ERROR: unknown argument " + k + " of stage " + name)
    lazy val companion = mirror.reflectModule(cs.companion.asModule).instance
    val values = params.zip(keys).zipWithIndex.map { case ((p, k), i) =>
      given.get(k) match {
        case Some(v) => convert(v, p.typeSignature, name + "." + k)
        // A missing argument takes the default the compiler put on the companion as
        // $lessinit$greater$default$N, N counting from 1; a parameter with no default has no such
        // method and fails here.
        case None => companion.getClass.getMethod("$lessinit$greater$default$" + (i + 1)).invoke(companion)
      }
    }
    // Implicit parameters are filled by type: Log, JobQFactory, and anything else gets tmpdir.
    val implicits = ctor.paramLists.drop(1).flatten.map { p =>
      if (p.typeSignature <:< ru.typeOf[Log]) log else if (p.typeSignature <:< ru.typeOf[JobQFactory]) Qfactory else tmpdir
    }
    // Unwrapping lets a Fatal thrown in a stage constructor reach PipeRunner as a plain message.
    try mirror.reflectClass(cs).reflectConstructor(ctor)(values ++ implicits: _*)
    catch { case e: java.lang.reflect.InvocationTargetException => throw e.getCause }
  }

  /**
   * NumberFormatException is an IllegalArgumentException, so "abc" for an Int, like "yes" for a
   * Boolean, becomes a Fatal naming the stage and key.
   */
  private def convert(v: String, t: ru.Type, what: String): Any =
    try {
      if (t =:= ru.typeOf[Int]) v.toInt
      else if (t =:= ru.typeOf[Float]) v.toFloat
      else if (t =:= ru.typeOf[Double]) v.toDouble
      else if (t =:= ru.typeOf[Boolean]) v.toBoolean
      else if (t <:< ru.typeOf[Set[String]]) v.split("\\s+").filter(_.nonEmpty).toSet
      else v
    } catch { case _: IllegalArgumentException => throw Fatal("ERROR: bad value '" + v + "' for " + what) }
}

trait PipeRunner extends PipeEntryPoint[Unit] {
  def main(args: Array[String]): Unit =
    try start(args)
    catch { case e @ (_: Fatal | _: AssertionError) => Console.err.println(e.getMessage); sys.exit(1) }
}

/** Mails run results to the address in the email setting through sendmail. */
trait EmailSupport { this: PipeEntryPoint[_] =>
  val email = Arg[String]("", "Mail the results of a run to this address")
  config += "E-mail" -> Params("email" -> email)

  def sendResults(subject: String, name: Arg[String], body: String, output: Arg[String], configPath: String): Unit = {
    if (email == "") { log("INFO", "No e-mail address set, no mail sent"); return }
    val msg = s"To: $email\nSubject: [$subject] $name\n\n$body" + s"output: $output\n\n" +
      new FileLines(configPath).mkString("\n") + "\n"
    // sendmail's output is inherited while its input is piped so the message can be written to it.
    val p = new ProcessBuilder(exe("sendmail"), email.s).inheritIO().redirectInput(ProcessBuilder.Redirect.PIPE).start()
    p.getOutputStream.write(msg.getBytes("UTF8"))
    p.getOutputStream.close()
    if (p.waitFor() != 0) throw Fatal("ERROR: sendmail failed")
    log("INFO", "Results mailed to " + email)
  }
}
