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
    "ucs" -> Ucs,
    "xi" -> Xi,
    "xi2" -> Xi2,
    "xi2var" -> Xi2Var
  )
}

/** The result of a transformation as a system. */
object Transformed2CTRS {
  def apply(ctrs: CTRS): CTRS = ctrs
}

/**
 * One of the context-sensitive unravelings below; `mu` is the replacement map of its last result.
 * Calling it sets `mu`, so the object must not be applied by two threads at once.
 */
abstract class Unraveling(description: String, keepAll: Boolean, share: Boolean) extends T(description) {
  var mu: Strategy = Map()

  def apply(ctrs: CTRS): CTRS = {
    val (result, m) = Unraveling(ctrs, keepAll, share)
    mu = m
    result
  }
}

/**
 * The construction the four unravelings share. Conditions s == t are read as oriented (s ->* t);
 * it is meant for oriented deterministic CTRSs. A rule l -> r | s1 == t1, ..., sn == tn (n > 0)
 * becomes
 *   l -> U1(s1, X1),  Ui(ti, Xi) -> Ui+1(si+1, Xi+1) for 0 < i < n,  Un(tn, Xn) -> r
 * with mu(Ui) = {1} and all argument positions for every other symbol; unconditional rules stay.
 * Let Bi be the variables of l, t1, ..., ti-1.
 *  - keepAll: Xi is Bi. Otherwise Xi is the part of Bi that occurs in ti, si+1, ti+1, ..., sn, tn
 *    or r; ti counts because a variable bound before must still be compared with the result of si.
 *  - share: Ui of two rules is the same symbol when their tuples (l, s1, t1, ..., si-1, ti-1, si)
 *    are variants by one renaming (the variant equality of TermListSymbol, applied to the whole
 *    tuple as one term, since term by term would allow a different renaming for each); Xi is then
 *    the union of the Xi of those rules, carried over by that renaming and ordered alike, and a new
 *    rule that is a variant of one written before is dropped. Otherwise every condition of every
 *    rule has its own Ui.
 * Xi is ordered by variable name, for a shared Ui by those of the first rule that has it. The
 * U-symbols are named U1, U2, ... in order of appearance, through FunSymbols.fresh so that they
 * clash with no function symbol or variable of the input.
 */
object Unraveling {
  /** The tuple symbol inside the keys; it is never printed. */
  private val tuple: Symbol = Symbol("tuple")

  /** A U-symbol: its key, the tuple of the first rule that has it, and Xi in that rule's names. */
  private class Group(val key: Symbol, val prefix: Term, var vars: Set[Symbol])

  def apply(ctrs: CTRS, keepAll: Boolean, share: Boolean): (CTRS, Strategy) = {
    val groups = scala.collection.mutable.ArrayBuffer[Group]()

    // For every rule and condition i (from 0): the group index and the prefix tuple.
    val slots: List[List[(Int, Term)]] = ctrs.rules.map { rule =>
      val cs = rule.conds
      cs.indices.toList.map { i =>
        val bound = (rule.lhs :: cs.take(i).map(_.rhs)).flatMap(_.vars).toSet
        val later = cs(i).rhs :: cs.drop(i + 1).flatMap(c => List(c.lhs, c.rhs)) ::: List(rule.rhs)
        val needed = if (keepAll) bound else bound.intersect(later.flatMap(_.vars).toSet)
        val prefix = Fun(tuple, rule.lhs :: cs.take(i).flatMap(c => List(c.lhs, c.rhs)) ::: List(cs(i).lhs))
        val key = Symbol(tuple, List(prefix))
        val g = if (share) groups.indexWhere(_.key == key) else -1
        if (g < 0) {
          groups += new Group(key, prefix, needed)
          (groups.size - 1, prefix)
        } else {
          // The renaming from this rule's variables to those of the group's first rule.
          val back = groups(g).prefix.matchWithList(prefix).head
          groups(g).vars ++= needed.flatMap(x => Var(x)(back).vars)
          (g, prefix)
        }
      }
    }

    val names = FunSymbols.fresh(ctrs.funs.keySet ++ ctrs.vars, groups.indices.map(i => s"U${i + 1}").toList)
    val order = groups.map(_.vars.toList.sorted.map(Var(_)))

    // Each rule with whether it is new (made from a conditional rule).
    val rules: List[(Rule, Boolean)] = ctrs.rules.zip(slots).flatMap { (rule, slot) =>
      if (rule.isUnconditional) List((rule, false))
      else {
        val us = slot.map((g, _) => names(g))
        // Carries the group's variables over to this rule (the identity when the group is its own).
        val xs = slot.map((g, prefix) => order(g).map(_(prefix.matchWithList(groups(g).prefix).head)))
        val n = rule.conds.size
        val lhss = rule.lhs :: (0 until n).map(i => Fun(us(i), rule.conds(i).rhs :: xs(i))).toList
        val rhss = (0 until n).map(i => Fun(us(i), rule.conds(i).lhs :: xs(i))).toList :+ rule.rhs
        lhss.zip(rhss).map((l, r) => (Rule(l, r), true))
      }
    }
    // With sharing, the new rules of the rules in one group repeat up to renaming; the first stays.
    def pair(r: Rule) = Fun(tuple, List(r.lhs, r.rhs))
    val kept = rules.foldLeft(List[Rule]()) { case (done, (r, isNew)) =>
      if (share && isNew && done.exists(d => pair(d).isVariantOf(pair(r)))) done else r :: done
    }.reverse

    val mu: Strategy = ctrs.funs.map { case (f, n) => f -> (1 to n).toSet } ++ names.map(_ -> Set(1))
    (CTRS(kept, CTYPE.UNCONDITIONAL), mu)
  }
}

/**
 * The context-sensitive sequential unraveling of an oriented deterministic CTRS: a rule
 * l -> r | s1 == t1, ..., sn == tn becomes l -> U1(s1, X1), Ui(ti, Xi) -> Ui+1(si+1, Xi+1) and
 * Un(tn, Xn) -> r, where Xi are the variables of l, t1, ..., ti-1; mu(Ui) = {1}, and every other
 * symbol keeps all its arguments. Unconditional rules stay. `Ucs(ctrs)` is also the plain
 * unraveling (the rules without the map).
 */
object Ucs extends Unraveling("context-sensitive unraveling", keepAll = true, share = false)

/**
 * Ucs with Xi cut to the variables of l, t1, ..., ti-1 that occur in ti, si+1, ti+1, ..., sn, tn
 * or r (see Unraveling).
 */
object Xi extends Unraveling("context-sensitive unraveling keeping only the variables needed later",
  keepAll = false, share = false)

/**
 * Xi with one U-symbol for the rules whose left side and condition prefix are variants; its
 * variables are those any of these rules needs later (see Unraveling).
 */
object Xi2 extends Unraveling("xi with U-symbols shared by rules with variant left sides and condition prefixes",
  keepAll = false, share = true)

/** Xi2 keeping all variables, as Ucs does (see Unraveling). */
object Xi2Var extends Unraveling("ucs (all variables kept) with U-symbols shared as in xi2",
  keepAll = true, share = true)
