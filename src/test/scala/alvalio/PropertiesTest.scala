package alvalio

import org.junit.Test
import org.junit.Assert._
import properties.Properties
import rewriting.term.parser._

class PropertiesTest {
  private def sys(f: String): String = Run.res(s"props/$f.trs")
  private val names = List("almost_normal", "syntactically_deterministic", "strongly_deterministic", "deterministic",
    "properly_oriented", "extended_properly_oriented", "right_stable", "non_overlapping", "overlay", "left_linear",
    "weakly_left_linear", "orthogonal", "almost_orthogonal", "weakly_orthogonal")

  /** Each system against the properties in the order of names: Y holds, N fails. */
  @Test def syntacticPropertiesOfSystems(): Unit =
    for ((f, expected) <- List("trs" -> "YYYYYYYNNYYNNY", "fib" -> "NYYYYYYYYYYYYY", "overlap" -> "NNNNNNNNYNNNNN",
        "sd" -> "NNYYYYNNYYYNYY", "normal" -> "YYYYYYYYYNYNNN", "epo" -> "NNNNNYYYYYYYYY", "strong" -> "NNNYYYNYYYYYYY")) {
      val ctrs = load(sys(f))
      assertEquals(f, expected, names.map(n => if (Properties.check(n, ctrs).get) 'Y' else 'N').mkString)
    }

  @Test def formulasAreThreeValued(): Unit = {
    val ctrs = load(sys("overlap"))
    for ((f, expected) <- List("overlay & !orthogonal" -> Some(true), "left_linear | !(overlay)" -> Some(false),
        "overlay => left_linear" -> Some(false), "left_linear => nosuch" -> Some(true), "!nosuch" -> None,
        "nosuch | overlay" -> Some(true), "nosuch | left_linear" -> None, "nosuch & left_linear" -> Some(false),
        "overlay & nosuch" -> None))
      assertEquals(f, expected, Properties.check(f, ctrs))
  }

  @Test def propAndPropertiesAsRun(): Unit = {
    assertEquals((0, "NO\n"), Run.alvalio("--prop", "overlay => left_linear", sys("overlap")))
    val (code, out) = Run.alvalio("--properties")
    assertEquals(0, code)
    assertEquals(Properties.properties.keySet.toList.sorted, out.linesIterator.toList)
  }
}
