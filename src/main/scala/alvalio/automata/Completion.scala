package alvalio
package automata

import rewriting._
import rewriting.term._
import rewriting.conditional.{Condition, CTRS, Rule}

/**
 * Reachability by tree automata completion (Genet): an automaton that accepts at least every term
 * that the conditions' left sides rewrite to.
 */
object Completion {
  /** Completion stops past this many states, and then shows nothing. */
  val bound = 30

  /**
   * A state accepts every term; each condition's left side (its variables read as that state)
   * reaches a state of its own; completion with the rules (conditions dropped) adds transitions so
   * that r sigma reaches every state that l sigma reaches. The conditions are infeasible when no
   * instance of some right side reaches its left side's state.
   */
  def infeasible(cs: List[Condition], ctrs: CTRS): Boolean = {
    val any = StateSymbols.fresh(1).head
    var qs = Set(any)
    // The transitions, each as the rule f(q1..qn) -> q.
    var as: List[Rule] = ctrs.funs.toList.map { case (f, n) => Transition2Rule(Transition(f, List.fill(n)(any), any)) }

    def isState(t: Term) = t match { case Fun(q, Nil) => qs(q); case _ => false }
    def newState(): Term = { val q = StateSymbols.fresh(qs, 1).head; qs += q; Fun(q) }
    def toAny(t: Term): Substitution = Substitution(t.vars.map(x => x -> Fun(any)).toMap)
    def substs(t: Term): List[Substitution] = t.vars.foldLeft(List(Substitution.empty)) { (ss, x) =>
      for (s <- ss; q <- qs.toList) yield s ++ Substitution(Map(x -> Fun(q)))
    }
    /** t with each repeated variable occurrence renamed apart (numbered), since a term may reach several states. */
    def linear(t: Term): Term = {
      val seen = scala.collection.mutable.Set[Symbol]()
      val fresh = Iterator.from(1)
      def go(u: Term): Term = u match {
        case Fun(f, us) => Fun(f, us.map(go))
        case Var(x) => if (seen.add(x)) u else Var(Symbol(BigInt(fresh.next())))
      }
      go(t)
    }

    /** The states that t, a term over states, reaches with the transitions as rules. */
    def reach(t: Term): Set[Term] = {
      val rs = t match { case Fun(_, ts) => ts.map(reach); case _ => Nil }
      val s = as.collect { case Rule(Fun(f, ps), q, _) if f == t.root && ps.size == rs.size && ps.zip(rs).forall((p, r) => r(p)) => q }
      close(s.toSet ++ Set(t).filter(isState))
    }
    def close(s: Set[Term]): Set[Term] = {
      val s1 = s ++ as.collect { case Rule(p, q, _) if s(p) => q }
      if (s1 == s) s else close(s1)
    }

    /** Adds transitions so that t reaches q; with reuse, an argument goes to a state it reaches already. */
    def add(t: Term, q: Term, reuse: Boolean): Unit =
      if (isState(t)) { if (t != q) as ::= Transition2Rule(Transition(t.root, Nil, q.root)) }
      else {
        val ps = (t match { case Fun(_, ts) => ts; case _ => Nil }).map { u =>
          val r = if (isState(u)) Set(u) else if (reuse) reach(u) else Set()
          (r - Fun(any)).minOption.orElse(r.headOption).getOrElse { val p = newState(); add(u, p, reuse); p }
        }
        as ::= Transition2Rule(Transition(t.root, ps.map(_.root), q.root))
      }

    val goals = cs.map { c => val q = newState(); add(c.lhs(toAny(c.lhs)), q, false); q }
    var changed = true
    while (changed && qs.size <= bound) {
      changed = false
      for {
        r <- ctrs.rules
        l = linear(r.lhs)
        s <- substs(l)
        rhs = r.rhs(toAny(r.rhs) ++ s)
        q <- reach(l(s))
        if !reach(rhs)(q)
      } { add(rhs, q, true); changed = true }
    }
    !changed && cs.zip(goals).exists { case (c, q) => val t = linear(c.rhs); substs(t).forall(s => !reach(t(s))(q)) }
  }
}
