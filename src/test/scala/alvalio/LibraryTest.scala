/*
 * Tests the library calls: the LaTeX printout of a system, random terms from TermGenerator, and
 * the TRS printers. The printers' output is written to a temporary file and parsed back.
 */
package alvalio

import org.junit.Test
import org.junit.Assert._
import java.nio.file.Files
import rewriting.term._
import rewriting.term.parser._
import rewriting.term.util.TermGenerator
import rewriting.conditional._

/** The calls that other programs make: Latex, TermGenerator and the TRS printers. */
class LibraryTest {
  private val ctrs = load(Run.res("oriented.trs"))
  /**
   * Returns the whole TRS parse result, not only the system, so the tests can compare its other
   * parts too.
   */
  private def reparse(text: String) = { val f = Files.createTempFile("p", ".trs"); Files.writeString(f, text); TRS(f.toString) }

  @Test def latex(): Unit = assertEquals("\\begin{alignat*}{1}\nf(x) &\\to y ~\\Leftarrow~ g(x) \\approx s(y) \\\\\n" +
    "g(a) &\\to s(b) \\\\\ng(x) &\\to c \\\\\n\\end{alignat*}", Latex(ctrs)(Latex.cm))

  @Test def generatedTermsUseTheSignature(): Unit = {
    def ok(t: Term, depth: Int): Boolean = t match {
      case Var(x) => TermGenerator.DefaultSignature.vars(x)
      case Fun(f, ts) => depth > 0 && TermGenerator.DefaultSignature.funs(f) == ts.size && ts.forall(ok(_, depth - 1))
    }
    // Generates fifty random terms of depth 3. ok accepts a term only if each symbol has its
    // signature arity and no application lies below depth 3.
    for (_ <- 1 to 50) assertTrue(ok(TermGenerator.term(3)(TermGenerator.DefaultSignature), 3))
  }

  @Test def printersWriteWhatTheParserReads(): Unit = {
    val cs = ctrs.rules.head.conds
    // An infeasibility problem reads back as the same system, with no positions and its conditions
    // as the third part.
    assertEquals((ctrs, Nil, Some(cs)), reparse(TRS.infProblem(ctrs, cs)))
    // The position list (2, 1) reads back as Position(2, 1) between the two numbers.
    assertEquals(List((1, Position(2, 1), 3)), reparse(TRS(ctrs, List((1, List(2, 1), 3)), true))._2)
    assertTrue(TRS(ctrs, ctrs.criticalPairs).endsWith("(CCPS\n  c -> s(b)\n  s(b) -> c\n)\n"))
    val (eq, t, f, problem) = TRS.maedmax(ctrs, Fun("g", Var("x")), Fun("c"))
    assertTrue(problem, problem.contains(s"$eq(x,x) -> $t\n  $eq(g(x),c) -> $f\n") && problem.endsWith(s"(CONDITION $t == $f)\n"))
    val file = Files.createTempFile("w", ".trs")
    TRS(ctrs, file.toString)
    // The file printer writes conditions with ->, whereas the rule's toString above shows them
    // with ==.
    assertEquals("(VAR x y)\n(RULES\n  f(x) -> y | g(x) -> s(y)\n  g(a) -> s(b)\n  g(x) -> c\n)\n", Files.readString(file))
  }
}
