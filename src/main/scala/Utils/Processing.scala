package Utils

import java.io.{File, PrintStream}
import java.util.concurrent.{Callable, Executors}
import java.util.concurrent.atomic.AtomicInteger

import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters._

/** A queue of shell jobs; the jobs of one stage run in parallel as local processes. */
class JobQ(logdir: String) {
  private val jobs = ArrayBuffer[(String, Seq[String])]()

  /** Queues a job whose commands run in order. */
  def add(name: String, cmds: String*): Unit = jobs += (name -> cmds)

  def checkpoint[T](name: String, n: Int)(block: => T): T = block

  def runNow(name: String, cmd: String): Unit = execute(name, Seq(cmd))

  private def execute(name: String, cmds: Seq[String]): Unit = {
    s2f(logdir).mkdirs()
    val log = new File(logdir, name + ".log")
    try cmds.foreach(shell(_, log))
    catch { case Fatal(msg) => throw Fatal("ERROR: job " + name + " failed, see " + log.getPath + "\n" + msg) }
  }

  /** Runs every queued job and waits for all of them. */
  def run(): Unit = if (jobs.nonEmpty) {
    val pool = Executors.newFixedThreadPool(Runtime.getRuntime.availableProcessors)
    try {
      val tasks = jobs.toList.map { case (name, cmds) => new Callable[Unit] { def call(): Unit = execute(name, cmds) } }
      jobs.clear()
      pool.invokeAll(tasks.asJava).asScala.foreach { f =>
        try f.get() catch { case e: java.util.concurrent.ExecutionException => throw e.getCause }
      }
    } finally pool.shutdown()
  }
}

class JobQFactory(tmpdir: Arg[String]) {
  def make(): JobQ = new JobQ(tmpdir / "logs")
}

object Processor { val counter = new AtomicInteger() }

/** A stage with its own working directory under tmpdir. */
trait Processor {
  implicit def log: Log
  implicit def tmpdir: Arg[String]
  implicit def Qfactory: JobQFactory

  private lazy val id = Processor.counter.incrementAndGet()
  def jobName: String = sprintf("%s-%03d", getClass.getSimpleName, id)
  def jobName(ii: Int): String = jobName + "-" + ii
  def dir: String = { val d = tmpdir / jobName; s2f(d).mkdirs(); d }
  def dir(ii: Int): String = { val d = dir / ii.toString; s2f(d).mkdirs(); d }
  def fn(name: String): String = dir / name
  def fn(ii: Int, name: String): String = dir(ii) / name
  def withPrintStream[R](name: String)(f: PrintStream => R): R = withPrint(fn(name))(f)
  def withPrintStream[R](ii: Int, name: String)(f: PrintStream => R): R = withPrint(fn(ii, name))(f)
  def runProcess(cmd: String): Unit = shell(cmd)
}

trait ComposableM[In, M, Out] {
  def doitM(in: In, m: M): Out
}

/** startM for each part, then the queue runs, then collectorM for each part. */
trait ParallelProcessM[In, M, Out] {
  def startM(q: JobQ, in: Iterable[In], ii: Int, meta: M): Unit
  def collectorM(q: JobQ, in: Iterable[In], ii: Int, meta: M): Vector[(M, Iterable[Out])]
}

trait GeneralAggregatorM[In, M, Out] extends Processor {
  def combineM(q: JobQ, aggregate: Vector[(M, Iterable[In])]): Vector[(M, Iterable[Out])]
}

trait CombinerM[T, M] extends GeneralAggregatorM[T, M, T]

/** Combines the parts without their metadata, which is paired back in order. */
trait Combiner[T] extends GeneralAggregatorM[T, Any, T] {
  def combine(q: JobQ, aggregate: Vector[Iterable[T]]): Vector[Iterable[T]]
  def combineM(q: JobQ, aggregate: Vector[(Any, Iterable[T])]): Vector[(Any, Iterable[T])] =
    aggregate.map(_._1).zip(combine(q, aggregate.map(_._2)))
}
