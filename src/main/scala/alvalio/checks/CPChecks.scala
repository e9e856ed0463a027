package alvalio
package checks

import rewriting._
import rewriting.term._
import rewriting.term.parser.TRS
import rewriting.conditional.{Condition, CTRS, Overlap, Rule}
import scala.collection.immutable.ListMap

object CPChecks {
  /**
   * The checks of --inf, in the order that "all" runs them: whether they show conditions infeasible.
   * tcap and etac read conditions as reachability, so they hold only for oriented systems.
   */
  private val checks = ListMap[String, (List[Condition], CTRS) => Boolean](
    "no" -> ((_, _) => false), "tcap" -> oriented(tcap), "etac" -> oriented(automata.Completion.infeasible), "er" -> er)

  private def oriented(check: (List[Condition], CTRS) => Boolean)(cs: List[Condition], ctrs: CTRS): Boolean =
    ctrs.ctype == rewriting.conditional.CTYPE.ORIENTED && check(cs, ctrs)

  /**
   * Runs the checks that state.infStr names, in order, until one shows the conditions of the
   * overlap's critical pair infeasible. An overlap without conditions is never infeasible.
   */
  def infeasibility(p: (Overlap, CTRS), state: State): (Answer, State) = {
    val (o, ctrs) = p
    val cs = o.criticalPair.lcs ++ o.criticalPair.rcs
    shownBy(cs, ctrs, state) match {
      case Some(n) => (Yes(List(Proof("text", s"$n shows the conditions ${cs.mkString(", ")} infeasible"))), state)
      case None if cs.isEmpty => (No(List(Proof("text", "no conditions"))), state)
      case None => (No(List(Proof("text", s"tried ${CTRSChecks.selected(state.infStr, checks.keys.toList).mkString(", ")}: none shows ${cs.mkString(", ")} infeasible"))), state)
    }
  }

  /** The first check that state.infStr names that shows the conditions infeasible; none for no conditions. */
  def shownBy(cs: List[Condition], ctrs: CTRS, state: State): Option[String] =
    CTRSChecks.selected(state.infStr, checks.keys.toList).find(n => cs.nonEmpty && checks.get(n).exists(_(cs, ctrs)))

  /** The tuple symbol: fresh, also against the names that TRS.maedmax picks for true, false and eq. */
  private def tuple(ctrs: CTRS): Symbol = FunSymbols.fresh(ctrs.funs.keySet, List("true", "false", "eq", "tuple")).last

  /**
   * The conditions, as one tuple, do not unify with the tcap of their left sides: tcap(x) is a fresh
   * variable, tcap(f(ts)) is u = f(tcap(ts)) if u unifies with no left side, else a fresh variable (Giesl et al.).
   */
  private def tcap(cs: List[Condition], ctrs: CTRS): Boolean = {
    // Numbered variables: the parser and the renamings only make named ones.
    val fresh = Iterator.from(1).map(i => Var(Symbol(BigInt(i))))
    def cap(t: Term): Term = t match {
      case Fun(f, ts) =>
        val u = Fun(f, ts.map(cap))
        if (ctrs.rules.exists(r => u.unifyWithList(r.lhs).nonEmpty)) fresh.next() else u
      case _ => fresh.next()
    }
    val tup = tuple(ctrs)
    Fun(tup, cs.map(c => cap(c.lhs))).unifyWithList(Fun(tup, cs.map(_.rhs))).isEmpty
  }

  /**
   * Equational reasoning (TRS.maedmax): the rules as equations, eq(x,x) = true, eq(s,t) = false with
   * s and t the conditions' sides as tuples, goal true = false. The conditions are infeasible when
   * waldmeister completes this without proving the goal; a missing tool shows nothing.
   */
  private def er(cs: List[Condition], ctrs: CTRS): Boolean = {
    val tup = tuple(ctrs)
    val eqs = CTRS(ctrs.rules.map(r => Rule(r.lhs, r.rhs)), ctrs.ctype)
    try alvalio.util.Pipe("waldmeister", TRS.maedmax(eqs, Fun(tup, cs.map(_.lhs)), Fun(tup, cs.map(_.rhs)))._4).contains("System completed.")
    catch { case _: java.io.IOException => false }
  }
}
