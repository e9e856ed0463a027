/*
 * Names three-valued properties of a CTRS, each giving Some(true), Some(false) or None for
 * unknown, and combines them with Kleene's negation, disjunction and conjunction. Properties built
 * by holds always give Some. The properties decreasing and quasi_decreasing give Some(true) or
 * None, so for them NO is never known.
 */
package alvalio.properties

import alvalio.rewriting.conditional.CTRS

object Properties {
  type PC = CTRS => Option[Boolean]

  private def holds(p: CTRS => Boolean): PC = c => Some(p(c))

  /** The properties of -l by name. */
  val properties: Map[String, PC] = Map(
    "almost_normal" -> holds(_.isAlmostNormal),
    "syntactically_deterministic" -> holds(_.isSyntacticallyDeterministic),
    "strongly_deterministic" -> holds(_.isStronglyDeterministic),
    "deterministic" -> holds(_.isDeterministic),
    "properly_oriented" -> holds(_.isProperlyOriented),
    "extended_properly_oriented" -> holds(_.isExtendedProperlyOriented),
    "right_stable" -> holds(_.isRightStable),
    "non_overlapping" -> holds(_.isNonoverlapping),
    "overlay" -> holds(_.isOverlay),
    "left_linear" -> holds(_.isLeftLinear),
    "weakly_left_linear" -> holds(_.isWeaklyLeftLinear),
    "orthogonal" -> holds(_.isOrthogonal),
    "almost_orthogonal" -> holds(_.isAlmostOrthogonal),
    "weakly_orthogonal" -> holds(_.isWeaklyOrthogonal),
    "orthogonal_mi" -> holds(_.isOrthogonalMI),
    "almost_orthogonal_mi" -> holds(_.isAlmostOrthogonalMI),
    "weakly_orthogonal_mi" -> holds(_.isWeaklyOrthogonalMI),
    "decreasing" -> (_.isDecreasing),
    "quasi_decreasing" -> (_.isQuasiDecreasing))
  val default: PC = _ => None
  /**
   * Swaps YES and NO; MAYBE stays MAYBE.
   */
  def not(p: PC): PC = c => p(c).map(!_)
  def or(p: PC, q: PC): PC = ors(List(p, q))

  /** Kleene's disjunction: YES as soon as one is YES (the rest are not evaluated), NO when all are NO, else MAYBE. */
  def ors(ps: List[PC]): PC = c => ps.foldLeft(Option(false)) {
    case (Some(true), _) => Some(true)
    case (a, p) => p(c) match {
      // A NO keeps what came before: ors of [MAYBE, NO] is MAYBE, and ors of [] is NO.
      case Some(false) => a
      case b => b
    }
  }
  /**
   * By De Morgan: NO as soon as one is NO, YES when all are YES (ands of [] is YES), else MAYBE.
   */
  def ands(ps: List[PC]): PC = not(ors(ps.map(not)))

  def check(formula: String, ctrs: CTRS): Option[Boolean] = PropStrat(formula)(ctrs)
}
