/*
 * Tests the confluence checks in two ways: some call CTRSChecks.confluence directly on systems
 * loaded from the conf resources, and others start Main in a new JVM with stubs/bin placed ahead
 * of PATH, then compare its printed answer, proof, certificate or strategy output. The constructor
 * registers the checker executables in Main.tools and sets Main.timeout before any test runs,
 * because Pipe reads both whenever it launches a tool.
 */
package alvalio

import org.junit.Test
import org.junit.Assert._
import rewriting.term.parser.load
import checks._

/** Confluence, certificates and strategies, with the stand-ins (stubs/bin) as the external tools. */
class ConfluenceTest {
  private val stubs = new java.io.File("stubs/bin").getAbsolutePath
  Main.tools("confluence_checker") = (s"$stubs/csi", Nil)
  Main.tools("termination_checker") = (s"$stubs/ttt2", Nil)
  // Pipe subtracts the time since JVM start from this budget (600 s, in milliseconds 600000), so a
  // small value would make tools time out in later tests.
  Main.timeout = util.Ref(600L)

  private def conf(file: String, state: State = State.default): Answer = CTRSChecks.confluence(load(Run.res(s"conf/$file")), state)._1
  /**
   * The last argument is resolved as a file under conf, and the earlier ones pass through as
   * options. Only the output is returned, not the exit code.
   */
  private def run(args: String*) = Run("alvalio.Main", args.init :+ Run.res(s"conf/${args.last}")*)(env = Map("PATH" -> s"$stubs:${System.getenv("PATH")}"))._2

  @Test def eachCheckProvesItsSystem(): Unit = for (c <- List("U", "A", "B", "C")) {
    // Each check is selected alone by its name, so the proof text must start with that name and a
    // colon.
    val answer = conf(s"${c.toLowerCase}.trs", State.default.updateConfStr(c))
    assertTrue(s"$c: $answer", answer.toBoolean && answer.proofs("text").head.text.startsWith(s"$c: "))
  }

  @Test def nonFindsTheFork(): Unit = {
    assertEquals("NO\n\nProof:\nNON: the critical pair c -><- a | y == b has the instance {y -> b}, whose conditions hold; " +
      "its sides c and a have the disjoint sets of reducts {c} and {a}, so the system is not confluent.\n\n", run("-s", "non.trs"))
    // g(y) rewrites to b, and also without end to g(s(y)), g(s(s(y))), ...
    assertEquals("NO\n", run("-s", "-p", "loop.trs"))
  }

  @Test def maybeHasOneMessagePerCheck(): Unit =
    assertEquals(List("U", "A", "B", "C", "NON"), conf("maybe.trs").messages.map(_.takeWhile(_ != ':')))

  @Test def inliningAndRemovalOfInfeasibleRules(): Unit = {
    val state = State.default.updateConfStr("U")
    assertEquals("Inlining of conditions and removal of infeasible rules give:\nf(g(x)) -> h(x)", conf("inl.trs", state).proofs("text").head.text)
    assertFalse(conf("inl.trs", state.updateInline(false)).toBoolean)
  }

  @Test def certificatesNameTheCriterionAndCarryTheToolsProof(): Unit = {
    // The first output line is the answer and precedes the XML certificate, so it is dropped
    // before the rest is parsed.
    def cert(args: String*) = scala.xml.XML.loadString(run("-s" +: "--cert" +: args*).linesIterator.drop(1).mkString("\n"))
    val u = cert("--conf", "U", "u.trs")
    assertEquals("terminating by size, and every critical pair joins", (u \ "proof" \ "unraveling" \ "crProof").text)
    assertEquals("alvalio -s --cert --conf U u.trs 60", (u \\ "strategy").text)
    assertEquals(List("c", "a"), (cert("non.trs") \ "proof" \ "nonJoinableFork" \ "funapp").map(_.text.trim))
    assertEquals(1, (cert("--conf", "C", "c.trs") \\ "orthogonalAlmostNormal").size)
  }

  @Test def strategiesTryTheirChecksInOrder(): Unit = {
    // The output lists the checks tried and then the answer; lines.drop(4) skips these and one
    // more line, so that only the certificate is parsed.
    val lines = run("--strat", Run.res("conf/strategy.txt"), "a.trs").linesIterator.toList
    assertEquals(List("NON", "A", "YES"), lines.take(3))
    assertEquals(1, (scala.xml.XML.loadString(lines.drop(4).mkString) \\ "almostOrthogonalProperlyOrientedRightStable").size)
    assertEquals("maybe\nMAYBE\n", run("--strat", "maybe", "a.trs"))
    assertEquals("NON\nMAYBE\n", run("--strat", "NON", "a.trs"))
  }
}
