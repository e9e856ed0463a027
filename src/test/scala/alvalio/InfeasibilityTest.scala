package alvalio

import org.junit.Test
import org.junit.Assert._
import checks.{CPChecks, State}
import rewriting.term.parser.load

/** inf/checks.trs: the overlaps of the f rules are infeasible by tcap, h by etac alone, e by er alone; d's and n's are feasible. */
class InfeasibilityTest {
  private val ctrs = load(Run.res("inf/checks.trs"))
  private val stubs = new java.io.File("stubs/bin").getAbsolutePath

  private def shows(check: String, f: String): Boolean = {
    val o = ctrs.overlaps.find(_.r2.lhs.root.toString == f).get
    CPChecks.infeasibility((o, ctrs), State.default.updateInfStr(check))._1.toBoolean
  }

  @Test def noShowsNothing(): Unit = assertFalse(shows("no", "f"))

  @Test def tcapFailsWhereALeftSideUnifies(): Unit = assertEquals(List(true, false), List(shows("tcap", "f"), shows("tcap", "h")))

  @Test def etacFailsOnAVariableLeftSideAndOnFeasibleConditions(): Unit =
    assertEquals(List(true, false, false), List(shows("etac", "h"), shows("etac", "e"), shows("etac", "d")))

  /** m(a, a) -> c by m(x, x) -> c, though the two a's reach different states. */
  @Test def etacMatchesANonLinearLeftSideOccurrenceByOccurrence(): Unit = assertFalse(shows("etac", "n"))

  @Test def erFailsWhereTheStandInFindsAnUnjoinablePair(): Unit = {
    Main.tools("waldmeister") = (s"$stubs/waldmeister", Nil)
    Main.timeout = util.Ref(600L)
    assertEquals(List(true, false), List(shows("er", "e"), shows("er", "h")))
  }

  @Test def csvCountsTheOverlapsThatAllShowsInfeasible(): Unit =
    assertEquals((0, "10/10/......"), Run("alvalio.Main", "-c", "--out", "csv", Run.res("inf/checks.trs"))(env = Map("PATH" -> s"$stubs:${System.getenv("PATH")}")))
}
