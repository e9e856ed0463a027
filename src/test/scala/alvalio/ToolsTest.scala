/*
 * Tests quasi-decreasingness checks that run the termination checker as a real process through
 * Pipe. The printed proof names each check and the tool's answer, the checks run in the order
 * given by --ter, and a configured tool is used for properties and certificates. A hanging tool
 * must be killed, with its descendants, once the time budget ends.
 */
package alvalio

import org.junit.Test
import org.junit.Assert._
import java.io.File
import java.nio.file.Files
import rewriting.term.parser.load
import checks._

/** Quasi-decreasingness through the stand-in for the termination checker (stubs/bin), launched for real. */
class ToolsTest {
  private val stubs = new File("stubs/bin").getAbsolutePath
  /** alvalio -q with `path` as the PATH, by default the stand-ins first. */
  private def qd(args: String*)(path: String = s"$stubs:${System.getenv("PATH")}") = Run("alvalio.Main", "-q" +: args*)(env = Map("PATH" -> path))
  private val u = "u: termination of the unraveled TRS, by ttt2: "
  private val v = "v: termination of l -> r and l -> s_i with the embedding rules, by ttt2: "

  @Test def quasiDecreasingnessNamesTheCheckAndTheToolsAnswer(): Unit =
    assertEquals((0, s"YES\n\nProblem:\nf(g(x),g(x)) -> x | h(x) == k(x,x,x)\n\nProof:\n${u}YES\n" +
      "every rule makes the term smaller in size and copies no variable\n\n"), qd(Run.res("tools/qd.trs"))())

  @Test def checksRunInTheGivenOrderUntilOneAnswersYes(): Unit = {
    assertEquals(s"YES\n\nProof:\n${v}YES\n", qd("-s", "--ter", "v", Run.res("tools/qd.trs"))()._2.linesWithSeparators.take(4).mkString)
    val grows = Run.res("tools/grows.trs")
    // Without --ter, the system that grows makes both checks run in turn, u then v, and each
    // answers MAYBE.
    assertEquals(s"MAYBE\n\nProof:\n${u}MAYBE\n${v}MAYBE\n\n", qd("-s", grows)()._2)
    // With -a, the answer line is left out and the output starts with the blank line; --ter u runs
    // only check u.
    assertEquals(s"\nProof:\n${u}MAYBE\n\n", qd("-s", "-a", "--ter", "u", grows)()._2)
    // A tool that cannot be launched is reported in its proof line in place of an answer.
    assertEquals("\nProof:\nu: termination of the unraveled TRS: ttt2 could not be started\n\n", qd("-s", "-a", "--ter", "u", grows)("/nonexistent")._2)
  }

  @Test def propertiesAndCertificationUseTheConfiguredTool(): Unit = {
    val keys = List("termination_checker", "termination_certifier")
    // Saves the two entries and restores them in finally, because Main.tools is shared by every
    // test in this JVM.
    val old = keys.map(Main.tools)
    Main.timeout = util.Ref(600L)
    keys.foreach(Main.tools(_) = (s"$stubs/ttt2", Seq("-cpf")))
    try {
      val ctrs = load(Run.res("tools/qd.trs"))
      assertEquals((None, Some(true)), (ctrs.isDecreasing, ctrs.isQuasiDecreasing))
      val (answer, _) = CTRSChecks.quasiDecreasingness(ctrs, State.default.updateCert(true))
      assertEquals(List("trsTerminationProof"), answer.proofs("cpf").map(p => scala.xml.XML.loadString(p.text).label))
    } finally keys.zip(old).foreach(Main.tools(_) = _)
  }

  @Test def aHangingToolIsEndedAtTheTimeout(): Unit = {
    val dir = Files.createTempDirectory("hang").toFile
    val hang = new File(dir, "hang")
    // The script starts a background child that would create the file late after 3 seconds, then
    // waits. That file is prevented only if the descendants are killed too.
    Files.writeString(hang.toPath, "#!/bin/sh\n(sleep 3; touch late) &\nwait\n")
    hang.setExecutable(true)
    // The ini file in the run's working directory points termination_checker at the hanging
    // script.
    Files.writeString(new File(dir, "alvalio.ini").toPath, s"termination_checker=$hang -\n")
    val start = System.currentTimeMillis
    // The trailing 2 is the timeout in seconds. The run must then print TIMEOUT and still exit
    // with 0.
    assertEquals((0, "TIMEOUT\n"), Run("alvalio.Main", "-q", Run.res("tools/qd.trs"), "2")(dir))
    // Ending within 5 seconds shows that the wait stopped at the 2-second budget and did not wait
    // for the script.
    assertTrue(System.currentTimeMillis - start < 5000)
    // The extra 2 seconds pass the child's 3-second mark, so late would exist by now had the child
    // survived.
    Thread.sleep(2000)
    assertFalse("the tool's descendants were left running", new File(dir, "late").exists)
  }
}
