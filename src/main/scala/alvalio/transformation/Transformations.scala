package alvalio
package transformation

import rewriting.Symbol
import rewriting.FunSymbols
import rewriting.term._
import rewriting.conditional._

/** A transformation of a system, with what it does in one line. */
abstract class T(val description: String) extends (CTRS => CTRS)

object Transformations {
  val transformations: Map[String, T] = Map(
    "id" -> new T("the identity") { def apply(ctrs: CTRS) = ctrs },
    "ucs" -> Ucs
  )
}

/** The result of a transformation as a system. */
object Tranformed2CTRS {
  def apply(ctrs: CTRS): CTRS = ctrs
}

/**
 * The context-sensitive sequential unraveling of an oriented deterministic CTRS: a rule
 * l -> r | s1 == t1, ..., sn == tn becomes l -> U1(s1, X1), Ui(ti, Xi) -> Ui+1(si+1, Xi+1) and
 * Un(tn, Xn) -> r, where Xi are the variables of l, t1, ..., ti-1; mu(Ui) = {1}, and every other
 * symbol keeps all its arguments. Unconditional rules stay.
 */
object Ucs extends T("context-sensitive unraveling") {
  var mu: Strategy = Map()

  def apply(ctrs: CTRS): CTRS = {
    val names = ctrs.rules.flatMap(_.conds).indices.map(i => s"U${i + 1}").toList
    val us = FunSymbols.fresh(ctrs.funs.keySet, names).iterator
    val (rules, ufuns) = ctrs.rules.map { rule =>
      val n = rule.conds.size
      val xs = (0 until n).map(i => (rule.lhs :: rule.conds.take(i).map(_.rhs)).flatMap(_.vars.toList).distinct.sorted.map(Var(_)))
      val u = (0 until n).map(_ => us.next())
      val lhss = rule.lhs :: (0 until n).map(i => Fun(u(i), rule.conds(i).rhs :: xs(i))).toList
      val rhss = (0 until n).map(i => Fun(u(i), rule.conds(i).lhs :: xs(i))).toList :+ rule.rhs
      (lhss.zip(rhss).map { case (l, r) => Rule(l, r) }, u.toList)
    }.unzip
    mu = ctrs.funs.map { case (f, n) => f -> (1 to n).toSet } ++ ufuns.flatten.map(_ -> Set(1))
    CTRS(rules.flatten, CTYPE.UNCONDITIONAL)
  }
}

object Xi { var mu: Strategy = Map() }
object Xi2 { var mu: Strategy = Map() }
object Xi2Var { var mu: Strategy = Map() }
