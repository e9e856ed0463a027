package alvalio
package rewriting
package conditional

import term._

case class Condition(lhs: Term, rhs: Term) {
  def vars: Set[Symbol] = lhs.vars ++ rhs.vars
  def apply(s: Substitution): Condition = Condition(lhs(s), rhs(s))
  def toString(rel: String): String = s"$lhs $rel $rhs"
  override def toString: String = toString("==")
}

case class Rule(lhs: Term, rhs: Term, conds: List[Condition] = Nil) {
  def isUnconditional: Boolean = conds.isEmpty
  def vars: Set[Symbol] = conds.foldLeft(lhs.vars ++ rhs.vars)(_ ++ _.vars)
  def apply(s: Substitution): Rule = Rule(lhs(s), rhs(s), conds.map(_(s)))

  /** E.g. toString("==", "|", "->") gives "f(x) -> y | g(x) == y". */
  def toString(rel: String, sep: String, arrow: String): String =
    s"$lhs $arrow $rhs" + (if (conds.isEmpty) "" else conds.map(_.toString(rel)).mkString(s" $sep ", ", ", ""))
  override def toString: String = toString("==", "|", "->")
}

case class CriticalPair(s: Term, t: Term, lcs: List[Condition], rcs: List[Condition]) {
  def vars: Set[Symbol] = (lcs ++ rcs).foldLeft(s.vars ++ t.vars)(_ ++ _.vars)
  def toString(arrow: String, rel: String, sep: String): String = Rule(s, t, lcs ++ rcs).toString(rel, sep, arrow)
  override def toString: String = toString("-><-", "==", "|")
}

/**
 * The inner rule r1 (renamed apart) overlaps the outer rule r2 at the non-variable position pos of
 * r2's left side, with the most general unifier mgu.
 */
case class Overlap(r1: Rule, pos: Position, r2: Rule, mgu: Substitution) {
  lazy val criticalPair: CriticalPair =
    CriticalPair(r2.lhs.replace(pos, r1.rhs)(mgu), r2.rhs(mgu), r1.conds.map(_(mgu)), r2.conds.map(_(mgu)))
  def isInfeasible(ctrs: CTRS, state: alvalio.checks.State) = alvalio.checks.CPChecks.infeasibility((this, ctrs), state)
  override def toString: String = s"($r1, $pos, $r2)"
}
