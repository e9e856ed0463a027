package stubs

import alvalio.rewriting.Symbol
import alvalio.rewriting.term._
import alvalio.rewriting.term.parser._
import alvalio.rewriting.conditional._

/**
 * Stand-in code shared by the stand-ins for the external tools ttt2, csi and waldmeister, which cannot be had here.
 * Each decides from the problem it reads by the simple criterion below, never by a fixed answer.
 */
object Stub {
  /** The declarations of the problem in the TRS format on standard input. */
  def read(): List[Declaration] = TRS.parseAll(TRS.spec, scala.io.Source.stdin.mkString) match {
    case TRS.Success(ds, _) => ds
    case x: TRS.NoSuccess => sys.error(x.msg)
  }

  def rules(ds: List[Declaration]): List[Rule] = ds.collect { case Rules(rs) => rs }.flatten

  private def size(t: Term): Int = t match {
    case Var(_) => 1
    case Fun(_, ts) => 1 + ts.map(size).sum
  }

  private def count(x: Symbol, t: Term): Int = t match {
    case Var(y) => if (x == y) 1 else 0
    case Fun(_, ts) => ts.map(count(x, _)).sum
  }

  /**
   * An unconditional rule that makes the term smaller in size and has no variable more often on its right side than
   * on its left: every instance of it shrinks the term, so a system of such rules terminates.
   */
  def decreases(r: Rule): Boolean =
    r.conds.isEmpty && size(r.lhs) > size(r.rhs) && r.rhs.vars.forall(x => count(x, r.rhs) <= count(x, r.lhs))

  /** s and t have a common normal form (the rules must terminate). */
  def joins(rs: List[Rule], s: Term, t: Term): Boolean = {
    val rm = rs.groupBy(_.lhs.root)
    Rewriting.nfs(s, rm).intersect(Rewriting.nfs(t, rm)).nonEmpty
  }

  /** A critical pair of the terminating rules rs whose sides have no common normal form. */
  def unjoinable(rs: List[Rule]): Option[CriticalPair] =
    CTRS(rs, CTYPE.UNCONDITIONAL).criticalPairs.find(cp => !joins(rs, cp.s, cp.t))

  /** Prints the answer line, then with -cpf the proof element `tag` (if any) holding `proof`, else `proof`. */
  def answer(args: Array[String], line: String, proof: String, tag: String = ""): Unit = {
    println(line)
    println(if (tag.nonEmpty && args.contains("-cpf")) scala.xml.Elem(null, tag, scala.xml.Null, scala.xml.TopScope, true, scala.xml.Text(proof)) else proof)
  }
}
