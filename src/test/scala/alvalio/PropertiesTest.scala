/*
 * Checks Properties on the props resources in three ways: each named property on several systems,
 * three-valued formulas over property names, and the csv, html, --prop and --properties outputs of
 * Main.
 */
package alvalio

import org.junit.Test
import org.junit.Assert._
import properties.Properties
import rewriting.term.parser._

class PropertiesTest {
  private def sys(f: String): String = Run.res(s"props/$f.trs")
  /**
   * The order of names fixes which property each character of the expected strings below stands
   * for.
   */
  private val names = List("almost_normal", "syntactically_deterministic", "strongly_deterministic", "deterministic",
    "properly_oriented", "extended_properly_oriented", "right_stable", "non_overlapping", "overlay", "left_linear",
    "weakly_left_linear", "orthogonal", "almost_orthogonal", "weakly_orthogonal", "orthogonal_mi", "almost_orthogonal_mi",
    "weakly_orthogonal_mi")

  /** Each system against the properties in the order of names: Y holds, N fails. */
  @Test def propertiesOfSystems(): Unit =
    // For example, in "overlap" only the ninth character is Y, so overlay is its only property
    // that holds.
    for ((f, expected) <- List("trs" -> "YYYYYYYNNYYNNYNNY", "fib" -> "NYYYYYYYYYYYYYYYY", "overlap" -> "NNNNNNNNYNNNNNNNN",
        "sd" -> "NNYYYYNNYYYNYYNYY", "normal" -> "YYYYYYYYYNYNNNNNN", "epo" -> "NNNNNYYYYYYYYYYYY",
        "strong" -> "NNNYYYNYYYYYYYYYY", "mi" -> "YYYYYYYNYYYNNNYYY")) {
      val ctrs = load(sys(f))
      // get is safe here only because every name is known; an unknown name gives None.
      assertEquals(f, expected, names.map(n => if (Properties.check(n, ctrs).get) 'Y' else 'N').mkString)
    }

  @Test def formulasAreThreeValued(): Unit = {
    val ctrs = load(sys("overlap"))
    // A formula with an unknown name is None unless the known operand decides it. nosuch | overlay
    // holds because overlay holds. nosuch & left_linear fails because left_linear fails.
    // left_linear => nosuch holds because its premise is false.
    for ((f, expected) <- List("overlay & !orthogonal" -> Some(true), "left_linear | !(overlay)" -> Some(false),
        "overlay => left_linear" -> Some(false), "left_linear => nosuch" -> Some(true), "!nosuch" -> None,
        "nosuch | overlay" -> Some(true), "nosuch | left_linear" -> None, "nosuch & left_linear" -> Some(false),
        "overlay & nosuch" -> None))
      assertEquals(f, expected, Properties.check(f, ctrs))
  }

  @Test def propertiesTablePropAndPropertiesAsRun(): Unit = {
    val path = Map("PATH" -> s"${new java.io.File("stubs/bin").getAbsolutePath}:${System.getenv("PATH")}")
    assertEquals((0, "oriented 1,YES,YES,YES,YES,YES,YES,YES,NO,YES,YES,YES,NO,NO,NO,YES,YES,YES,YES,YES"),
      Run("alvalio.Main", "--out", "csv", "-l", sys("mi"))(env = path))
    assertEquals((0, "NO\n"), Run.alvalio("--prop", "overlay => left_linear", sys("overlap")))
    val html = Run.alvalio("--out", "html", "-s", "-l", sys("overlap"))._2
    // Counts the table rows whose first cell has class prop; the overlap system is expected to
    // give 16.
    assertEquals(16, "<tr><td class=\"prop\">.*</tr>\n".r.findAllIn(html).size)
    val (code, out) = Run.alvalio("--properties")
    assertEquals(0, code)
    // --properties prints each known property name, sorted, one per line.
    assertEquals(Properties.properties.keySet.toList.sorted, out.linesIterator.toList)
  }
}
