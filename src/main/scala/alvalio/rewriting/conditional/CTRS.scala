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

  /** Almost normal (normal, Bergstra, Klop 1986, or fresh variables): deterministic, each t_i a ground R_u-normal form or a variable not in l, s_1..s_i, another t_j. */
  def isAlmostNormal: Boolean = isDeterministic && everyT((r, i, t) =>
    isGroundNF(t) || t.isInstanceOf[Var] && !(seen(r, i) ++ vs(r.conds.patch(i, Nil, 1).map(_.rhs))).contains(t.root))
  /** Syntactically deterministic (Bertling, Ganzinger 1989): deterministic, each t_i constructor or ground R_u-normal. */
  def isSyntacticallyDeterministic: Boolean = isDeterministic && everyT((_, _, t) => isConstructor(t) || isGroundNF(t))
  /** Strongly deterministic (Avenhaus, Loria-Saenz 1994): deterministic, each t_i strongly irreducible w.r.t. R_u. */
  def isStronglyDeterministic: Boolean = isDeterministic && everyT((_, _, t) => isStronglyIrreducible(t))
  /** Deterministic (Ganzinger 1991): an oriented 3-CTRS with Var(s_i) in Var(l, t_1, ..., t_{i-1}) for all i. */
  def isDeterministic: Boolean = oriented && vtype <= VTYPE.THREE && rules.forall(r => bound(r, r.conds.size))
  /** Properly oriented (Suzuki, Middeldorp, Ida 1995): each rule with Var(r) not in Var(l) is deterministic. */
  def isProperlyOriented: Boolean = extraVarRules(r => bound(r, r.conds.size))
  /** Extended properly oriented (Ohlebusch 2002): if Var(r) is not in Var(l), some m has s_1..s_m deterministic, Var(r) meeting Var(c_m+1..c_k) in Var(l, t_1..t_m) only. */
  def isExtendedProperlyOriented: Boolean = extraVarRules(r => (0 to r.conds.size).exists(m => bound(r, m) &&
    r.rhs.vars.intersect(r.conds.drop(m).flatMap(_.vars).toSet).subsetOf(r.lhs.vars ++ vs(r.conds.take(m).map(_.rhs)))))
  /** Right-stable (Suzuki, Middeldorp, Ida 1995): each t_i shares no variable with l, s_1..s_i, t_1..t_i-1 and is a linear constructor term or a ground R_u-normal form. */
  def isRightStable: Boolean = oriented && everyT((r, i, t) =>
    seen(r, i).intersect(t.vars).isEmpty && (isConstructor(t) && isLinear(t) || isGroundNF(t)))
  /** Non-overlapping: no overlaps (conditions ignored). */
  def isNonoverlapping: Boolean = overlaps.isEmpty
  /** Overlay: every overlap is at the root. */
  def isOverlay: Boolean = overlaps.forall(_.pos == Position.epsilon)
  /** Left-linear: no variable occurs twice in a left side. */
  def isLeftLinear: Boolean = rules.forall(r => isLinear(r.lhs))
  /** Weakly left-linear (Gmeiner, Nishida, Gramlich 2013): a variable twice in l, t_1..t_k is in none of r, s_1..s_k. */
  def isWeaklyLeftLinear: Boolean = rules.forall { r =>
    val xs = (r.lhs :: r.conds.map(_.rhs)).flatMap(occurrences)
    xs.diff(xs.distinct).toSet.intersect(vs(r.rhs :: r.conds.map(_.lhs))).isEmpty
  }
  /** Orthogonal: left-linear and non-overlapping. */
  def isOrthogonal: Boolean = leftLinearAnd(overlaps)(_ => false)
  /** Almost orthogonal: left-linear, every overlap at the root with a trivial critical pair (s = t, conditions ignored). */
  def isAlmostOrthogonal: Boolean = leftLinearAnd(overlaps)(trivialAtRoot)
  /** Weakly orthogonal: left-linear, every critical pair trivial (s = t, conditions ignored). */
  def isWeaklyOrthogonal: Boolean = leftLinearAnd(overlaps)(trivial)
  /** Orthogonal modulo infeasibility: as isOrthogonal on the overlaps not shown infeasible. */
  def isOrthogonalMI: Boolean = leftLinearAnd(feasible)(_ => false)
  /** Almost orthogonal modulo infeasibility: as isAlmostOrthogonal on the overlaps not shown infeasible. */
  def isAlmostOrthogonalMI: Boolean = leftLinearAnd(feasible)(trivialAtRoot)
  /** Weakly orthogonal modulo infeasibility: as isWeaklyOrthogonal on the overlaps not shown infeasible. */
  def isWeaklyOrthogonalMI: Boolean = leftLinearAnd(feasible)(trivial)
  def isDecreasing: Option[Boolean] = Option.when(checks.CTRSChecks.external("decreasing: termination of l -> r, l -> s_i and l -> t_i with the embedding rules", "termination_checker", checks.CTRSChecks.embedded(this, r => r.rhs :: r.conds.flatMap(c => List(c.lhs, c.rhs))), Main.state).toBoolean)(true)
  def isQuasiDecreasing: Option[Boolean] = Option.when(checks.CTRSChecks.quasiDecreasingness(this, Main.state)._1.toBoolean)(true)

  private def oriented: Boolean = ctype == CTYPE.ORIENTED || isUnconditional
  /** p(r, i, t_i) for the right side t_i of every condition i (from 0) of every rule r. */
  private def everyT(p: (Rule, Int, Term) => Boolean): Boolean =
    rules.forall(r => r.conds.indices.forall(i => p(r, i, r.conds(i).rhs)))
  private def extraVarRules(p: Rule => Boolean): Boolean = oriented && rules.forall(r => r.rhs.vars.subsetOf(r.lhs.vars) || p(r))
  private def vs(ts: List[Term]): Set[Symbol] = ts.foldLeft(Set[Symbol]())(_ ++ _.vars)
  private def occurrences(t: Term): List[Symbol] = t match {
    case Var(x) => List(x)
    case Fun(_, ts) => ts.flatMap(occurrences)
  }
  private def isLinear(t: Term): Boolean = occurrences(t).size == t.vars.size
  private lazy val defined: Set[Symbol] = rules.map(_.lhs.root).toSet
  private def isConstructor(t: Term): Boolean = t.funPositions.forall(p => !defined(p._2.root))
  /** No non-variable subterm of t unifies with a left side: t under any normalized substitution is R_u-irreducible. */
  private def isStronglyIrreducible(t: Term): Boolean = t.funPositions.forall { case (_, u) =>
    rules.forall(r => u.unifyWithList(r.lhs(VarSymbols.freshRenaming(r.vars, t.vars))).isEmpty)
  }
  private def isGroundNF(t: Term): Boolean = t.vars.isEmpty && isStronglyIrreducible(t)
  /** Var(s_i) is in Var(l) and Var(t_1..t_{i-1}) for the first m conditions of r. */
  private def bound(r: Rule, m: Int): Boolean =
    (0 until m).forall(i => r.conds(i).lhs.vars.subsetOf(r.lhs.vars ++ vs(r.conds.take(i).map(_.rhs))))
  /** The variables of l, s_1..s_i and t_1..t_{i-1} (i from 0). */
  private def seen(r: Rule, i: Int): Set[Symbol] = r.lhs.vars ++ vs(r.conds(i).lhs :: r.conds.take(i).flatMap(c => List(c.lhs, c.rhs)))
  private def trivial(o: Overlap): Boolean = o.criticalPair.s == o.criticalPair.t
  private def trivialAtRoot(o: Overlap): Boolean = o.pos == Position.epsilon && trivial(o)
  private def leftLinearAnd(os: List[Overlap])(ok: Overlap => Boolean): Boolean = isLeftLinear && os.forall(ok)
  private lazy val feasible: List[Overlap] = overlaps.filterNot(_.isInfeasible(this, alvalio.Main.state)._1.toBoolean)
}
