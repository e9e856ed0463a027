package alvalio.util

import java.util.concurrent.{TimeUnit, TimeoutException}
import scala.concurrent.{Await, Future}
import scala.concurrent.duration.Duration
import scala.concurrent.ExecutionContext.Implicits.global

/**
 * Runs the external tools named in Main.tools with a problem on standard input.
 */
object Pipe {
  /** The processes that are running now. */
  val processes = scala.collection.mutable.Set[Process]()

  private val start = java.lang.management.ManagementFactory.getRuntimeMXBean.getStartTime

  /**
   * The standard output of the tool `Main.tools(key)` given `input`. A tool that cannot be started
   * throws java.io.IOException; one that outlives the time left throws TimeoutException.
   */
  def apply(key: String, input: String): String = {
    val (cmd, args) = alvalio.Main.tools(key)
    val p = new ProcessBuilder((cmd +: args)*).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    processes.synchronized(processes += p)
    try {
      Future { val in = p.getOutputStream; try in.write(input.getBytes) finally in.close() }
      val out = Future(new String(p.getInputStream.readAllBytes))
      val left = alvalio.Main.timeout.value * 1000 - (System.currentTimeMillis - start)
      if (!p.waitFor(left, TimeUnit.MILLISECONDS)) {
        terminate(p)
        throw new TimeoutException(s"$cmd did not answer in time")
      }
      Await.result(out, Duration.Inf)
    } finally processes.synchronized(processes -= p)
  }

  private def terminate(p: Process): Unit = {
    p.descendants().forEach(_.destroyForcibly())
    p.destroyForcibly()
  }

  def terminate_all(): Unit = processes.synchronized(processes.toList).foreach(terminate)
}
