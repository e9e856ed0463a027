/*
 * Tests two kinds of code. Main, Transformer and JNCS are started through Run in fresh JVMs. The
 * core library is called directly: TRS parsing and printing, conditional rewriting, matching,
 * unification and critical pairs. Several tests make a round trip: they print a system, load the
 * printout back, and compare the result with the original load.
 */
package alvalio

import org.junit.Test
import org.junit.Assert._
import java.nio.file.Files
import rewriting.term._
import rewriting.term.parser._
import rewriting.conditional._

class CoreTest {
  /**
   * Declares vars before each parse, so that x, y and z read as variables and a, b, c, f and g as
   * function symbols, whatever an earlier call declared.
   */
  private def term(s: String, vars: String = "x y z"): Term = { TRS.setVars(vars); TRS.termOf(s) }

  @Test def startsWithVersionAndUsage(): Unit = {
    assertEquals((0, "alvalio 1.4.0.0\n"), Run.alvalio("-v"))
    for (args <- List(Nil, List("-h"))) {
      val (code, out) = Run.alvalio(args*)
      assertEquals(0, code)
      assertTrue(out, out.startsWith("Usage: ./alvalio [options] file [timeout]") && out.contains("--strat"))
    }
  }

  @Test def missingFileExitsWithOne(): Unit =
    assertEquals((1, "No file named 'nosuch.trs' found.\n"), Run.alvalio("nosuch.trs"))

  @Test def xmlOfConditionalAndUnconditionalSystems(): Unit = {
    def xml(f: String) = scala.xml.XML.loadString(Run.alvalio("--xml", Run.res(f))._2)
    val o = xml("oriented.trs")
    assertEquals("ORIENTED", (o \\ "conditiontype").text)
    assertEquals(1, (o \\ "condition").size)
    val p = xml("plus.trs")
    assertEquals(2, (p \\ "rule").size)
    assertTrue((p \\ "conditiontype").isEmpty)
    assertEquals(Set("plus 2", "s 1", "0 0"), (p \\ "funcsym").map(f => (f \ "name").text + " " + (f \ "arity").text).toSet)
  }

  @Test def parserNeedsConditionTypeOnlyForConditionalRules(): Unit = {
    assertEquals(CTYPE.UNCONDITIONAL, load(Run.res("plus.trs")).ctype)
    // A conditional system without a condition type must make load fail; any RuntimeException
    // subclass passes.
    assertThrows(classOf[RuntimeException], () => load(Run.res("untyped.trs")))
    val ctrs = load(Run.res("oriented.trs"))
    assertEquals("f(x) -> y | g(x) == s(y)", ctrs.rules.head.toString)
    assertEquals(VTYPE.THREE, ctrs.vtype)
    val f = Files.createTempFile("rel", ".trs")
    // The file mixes a plain rule with a relative rule a ->= b. The last assertion expects that
    // rule to load as a -> b.
    Files.writeString(f, "(VAR x)\n(RULES\n  f(x) -> x\n  a ->= b\n)\n")
    assertEquals("a -> b", load(f.toString).rules.last.toString)
  }

  @Test def identityTransformationPrintsTheSystemAgain(): Unit = {
    val (code, out) = Run.alvalio("-s", "-t", "id", Run.res("plus.trs"))
    assertEquals(0, code)
    val f = Files.createTempFile("id", ".trs")
    Files.writeString(f, out)
    // The printed output must load to the same CTRS value as the file it was printed from.
    assertEquals(load(Run.res("plus.trs")), load(f.toString))
  }

  @Test def transformerWritesOneFilePerSystem(): Unit = {
    val dir = Files.createTempDirectory("out").toFile
    // Transformer runs with dir as its working directory, so its output files land there: one per
    // system in jncs, under the same names.
    assertEquals(0, Run("alvalio.Transformer", "-t", "id", Run.res("jncs"))(dir)._1)
    assertEquals(List("distinct.trs", "join.trs", "plus.trs", "repeat.trs"), dir.list.toList.sorted)
    assertEquals(load(Run.res("jncs/plus.trs")), load(new java.io.File(dir, "plus.trs").toString))
  }

  @Test def jncsListsOrientedSystemsWithRepeatedConditions(): Unit = {
    // Only repeat.trs of the four jncs systems is listed. A directory that does not exist gives
    // empty output and still exit code 0.
    assertEquals((0, "repeat.trs\n"), Run("alvalio.JNCS", Run.res("jncs"))())
    assertEquals((0, ""), Run("alvalio.JNCS", "nosuch")())
  }

  /**
   * The timeout guards the cycle case below. There a rewrites to b and b back to a, and cReducts
   * must still stop and return both terms.
   */
  @Test(timeout = 60000) def conditionalRewriting(): Unit = {
    // Rules are keyed by the root symbol of their left side, the rule-map form that the Rewriting
    // calls take.
    val rm = load(Run.res("oriented.trs")).rules.groupBy(_.lhs.root)
    assertEquals(Set(term("b")), Rewriting.nfs(term("f(a)"), rm))
    assertEquals(Set(term("f(a)"), term("b")), Rewriting.cReducts(term("f(a)"), rm))
    // One result per applicable rule, in rule order: both g(a) -> s(b) and g(x) -> c apply to
    // g(a).
    assertEquals(List(term("s(b)"), term("c")), Rewriting.rewriteStep(term("g(a)"), rm))
    // f(c) is a normal form. The rule f(x) -> y needs g(c) to reach some s(y), but g(c) only
    // rewrites to c.
    assertEquals(Set(term("f(c)")), Rewriting.nfs(term("f(c)"), rm))
    val cycle = Map(term("a").root -> List(Rule(term("a"), term("b"))), term("b").root -> List(Rule(term("b"), term("a"))))
    assertEquals(Set(term("a"), term("b")), Rewriting.cReducts(term("a"), cycle))
  }

  @Test def matchingAndUnification(): Unit = {
    assertEquals(List(Substitution(Map(rewriting.Symbol("x") -> term("a")))), term("f(a,a)").matchWithList(term("f(x,x)")))
    assertEquals(Nil, term("f(a,b)").matchWithList(term("f(x,x)")))
    // Matching is one-way: the pattern a cannot be matched onto the variable x, although the two
    // unify.
    assertEquals(Nil, term("x").matchWithList(term("a")))
    assertEquals(Nil, term("x").unifyWithList(term("f(x)")))
    assertEquals(Nil, term("f(a)").unifyWithList(term("g(a)")))
    // Here x is bound to g(z) first, and then g(y) against g(z) binds y to z. Both sides become
    // f(g(z),g(z)), which the variant check below accepts under renaming.
    val List(mgu) = term("f(x,g(y))").unifyWithList(term("f(g(z),x)"))
    assertEquals(term("f(x,g(y))")(mgu), term("f(g(z),x)")(mgu))
    assertTrue(term("f(g(y),g(y))").isVariantOf(term("f(x,g(y))")(mgu)))
    assertTrue(term("f(x,y)").isVariantOf(term("f(y,z)")) && !term("f(x,y)").isVariantOf(term("f(x,x)")))
  }

  @Test def overlapsAndCriticalPairs(): Unit = {
    val ctrs = load(Run.res("oriented.trs"))
    // The two pairs come from the same overlap of g(a) -> s(b) and g(x) -> c, listed in both
    // orientations.
    assertEquals(List("c -><- s(b)", "s(b) -><- c"), ctrs.criticalPairs.map(_.toString))
    val self = CTRS(List(Rule(term("f(f(x))"), term("g(x)"))), CTYPE.UNCONDITIONAL)
    // f(f(x)) overlaps itself only at position 1, the inner f. The overlap of the rule with itself
    // at the root is not listed.
    assertEquals(List(Position(1)), self.overlaps.map(_.pos))
    assertEquals("f(g(y)) -><- g(f(y))", self.criticalPairs.head.toString)
    val cond = load(Run.res("jncs/repeat.trs")).criticalPairs
    // A conditional critical pair keeps the conditions of both rules after unification, so g(z) ==
    // ... appears twice.
    assertEquals(List("b -><- a | g(z) == y, g(z) == b", "a -><- b | g(z) == y, g(z) == b"), cond.map(_.toString))
  }
}
