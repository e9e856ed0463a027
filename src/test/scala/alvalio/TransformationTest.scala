/*
 * Tests the unravelings named "ucs", "xi", "xi2" and "xi2var" on the conditional system in
 * trans/f.trs by comparing their printed rules and replacement maps. check fetches a
 * transformation by name, applies it to the loaded system, and expects each original symbol to
 * keep all its argument positions and each listed U-symbol only position 1. The last test runs the
 * Transformer as a separate program and checks the STRATEGY block it writes.
 */
package alvalio

import org.junit.Test
import org.junit.Assert._
import java.nio.file.Files
import rewriting.Symbol
import rewriting.term.parser._
import rewriting.conditional._
import transformation._

class TransformationTest {
  private val f = Run.res("trans/f.trs")

  /** The rules, one per line, and the U-symbols' replacement map (the others keep every position). */
  private def check(name: String, rules: String, us: String*): Strategy = {
    val t = Transformations.transformations(name).asInstanceOf[Unraveling]
    val ctrs = load(f)
    assertEquals(rules, t(ctrs).rules.mkString("\n"))
    // For a symbol of arity 2 this expects positions {1,2}, and for "U1" it expects {1}.
    assertEquals(ctrs.funs.map((g, n) => g -> (1 to n).toSet) ++ us.map(Symbol(_) -> Set(1)), t.mu)
    t.mu
  }

  @Test def ucs(): Unit = check("ucs",
    """f(x,y) -> U1(g(x),x,y)
      |U1(z,x,y) -> U2(h(z),x,y,z)
      |U2(w,x,y,z) -> w
      |f(u,v) -> U3(g(u),u,v)
      |U3(c,u,v) -> v
      |g(a) -> s(b)""".stripMargin, "U1", "U2", "U3")

  @Test def xiKeepsWhatLaterPartsUse(): Unit = {
    check("xi",
      """f(x,y) -> U1(g(x))
        |U1(z) -> U2(h(z))
        |U2(w) -> w
        |f(u,v) -> U3(g(u),v)
        |U3(c,v) -> v
        |g(a) -> s(b)""".stripMargin, "U1", "U2", "U3")
    // x must parse as a variable; the condition's right side x is already bound by k(x), so the U1
    // rule's left side repeats x.
    TRS.setVars("x")
    val k = Rule(TRS.termOf("k(x)"), TRS.termOf("a"), List(Condition(TRS.termOf("g(x)"), TRS.termOf("x"))))
    assertEquals("List(k(x) -> U1(g(x),x), U1(x,x) -> a)", Xi(CTRS(List(k), CTYPE.ORIENTED)).rules.toString)
  }

  @Test def xi2(): Unit = check("xi2",
    """f(x,y) -> U1(g(x),y)
      |U1(z,y) -> U2(h(z))
      |U2(w) -> w
      |U1(c,v) -> v
      |g(a) -> s(b)""".stripMargin, "U1", "U2")

  @Test def xi2var(): Unit = check("xi2var",
    """f(x,y) -> U1(g(x),x,y)
      |U1(z,x,y) -> U2(h(z),x,y,z)
      |U2(w,x,y,z) -> w
      |U1(c,u,v) -> v
      |g(a) -> s(b)""".stripMargin, "U1", "U2")

  @Test def transformerWritesTheMap(): Unit = {
    val dir = Files.createTempDirectory("trans").toFile
    assertEquals(0, Run("alvalio.Transformer", "-t", "xi2", Run.res("trans"))(dir)._1)
    val out = Files.readString(dir.toPath.resolve("f.trs"))
    // Matches the header line, then entries each on its own line indented by two spaces, then the
    // closing parenthesis.
    val mu = """\(STRATEGY CONTEXTSENSITIVE\n(  \(.*\)\n)*\)\n""".r
    val expected = Xi2(load(f))
    val block = mu.findFirstIn(out).get.linesIterator.map(_.trim).toSet -- Set("(STRATEGY CONTEXTSENSITIVE", ")")
    // Each entry lists positions in ascending order, e.g. U1 with {1} becomes "(U1 1)".
    assertEquals(Xi2.mu.map((g, ps) => s"($g${ps.toList.sorted.map(" " + _).mkString})").toSet, block)
    // With the block removed, the file must parse back to the system that Xi2 yields directly.
    Files.writeString(dir.toPath.resolve("f.trs"), mu.replaceAllIn(out, ""))
    assertEquals(expected, load(dir.toPath.resolve("f.trs").toString))
  }
}
