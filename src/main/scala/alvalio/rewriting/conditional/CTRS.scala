package alvalio
package rewriting
package conditional

import term._
import CTYPE.CTYPE

case class CTRS(rules: List[Rule], ctype: CTYPE) {
  lazy val vars: Set[Symbol] = rules.foldLeft(Set[Symbol]())(_ ++ _.vars)

  lazy val funs: Map[Symbol, Int] = (for {
    r <- rules
    t <- r.lhs :: r.rhs :: r.conds.flatMap(c => List(c.lhs, c.rhs))
    (_, Fun(f, ts)) <- t.funPositions
  } yield f -> ts.size).toMap

  def isUnconditional: Boolean = rules.forall(_.isUnconditional)

  /**
   * The type of the variables: 1 when Var(r) and Var(c) are in Var(l), 2 when Var(r) is, 3 when
   * Var(r) is in Var(l) and Var(c), else 4; the maximum over the rules.
   */
  def vtype: VTYPE.VTYPE = rules.map { r =>
    val lv = r.lhs.vars
    val cv = r.conds.foldLeft(Set[Symbol]())(_ ++ _.vars)
    if ((r.rhs.vars ++ cv).subsetOf(lv)) VTYPE.ONE
    else if (r.rhs.vars.subsetOf(lv)) VTYPE.TWO
    else if (r.rhs.vars.subsetOf(lv ++ cv)) VTYPE.THREE
    else VTYPE.FOUR
  }.maxOption.getOrElse(VTYPE.ONE)

  /**
   * Every overlap of a (renamed) rule r1 into a non-variable position of a rule r2's left side,
   * except a rule with itself at the root.
   */
  lazy val overlaps: List[Overlap] = for {
    (r2, j) <- rules.zipWithIndex
    (r0, i) <- rules.zipWithIndex
    r1 = r0(VarSymbols.freshRenaming(r0.vars.intersect(r2.vars), r0.vars ++ r2.vars))
    (p, u) <- r2.lhs.funPositions
    if i != j || p != Position.epsilon
    mgu <- u.unifyWithList(r1.lhs)
  } yield Overlap(r1, p, r2, mgu)

  def criticalPairs: List[CriticalPair] = overlaps.map(_.criticalPair)

  def toHTMLString: String =
    rules.map(r => scala.xml.Utility.escape(r.toString)).mkString("<div class=\"system\">", "<br/>\n", "</div>\n")

  def isAlmostNormal: Boolean = ???
  def isSyntacticallyDeterministic: Boolean = ???
  def isStronglyDeterministic: Boolean = ???
  def isDeterministic: Boolean = ???
  def isProperlyOriented: Boolean = ???
  def isExtendedProperlyOriented: Boolean = ???
  def isRightStable: Boolean = ???
  def isNonoverlapping: Boolean = ???
  def isOverlay: Boolean = ???
  def isLeftLinear: Boolean = ???
  def isWeaklyLeftLinear: Boolean = ???
  def isOrthogonal: Boolean = ???
  def isAlmostOrthogonal: Boolean = ???
  def isWeaklyOrthogonal: Boolean = ???
  def isOrthogonalMI: Boolean = ???
  def isAlmostOrthogonalMI: Boolean = ???
  def isWeaklyOrthogonalMI: Boolean = ???
  def isDecreasing: Option[Boolean] = Option.when(checks.CTRSChecks.external("decreasing: termination of l -> r, l -> s_i and l -> t_i with the embedding rules", "termination_checker", checks.CTRSChecks.embedded(this, r => r.rhs :: r.conds.flatMap(c => List(c.lhs, c.rhs))), Main.state).toBoolean)(true)
  def isQuasiDecreasing: Option[Boolean] = Option.when(checks.CTRSChecks.quasiDecreasingness(this, Main.state)._1.toBoolean)(true)
}
