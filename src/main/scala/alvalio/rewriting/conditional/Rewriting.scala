package alvalio.rewriting.conditional
import alvalio.rewriting._
import alvalio.rewriting.term._
import alvalio.util._

import annotation.tailrec

/**
 * A single rewrite step: the resulting term, the position of the rewritten
 * subterm, the rule used and the matching substitution.
 */
case class Reduct(result: Term, pos: Position, rule: Rule, subst: Substitution)

object Rewriting
{
  type Strategy = Term => List[Reduct]
  
  // Extends s by every substitution under which some normal form of the
  // instantiated left-hand side of c matches the right-hand side of c.
  def oriented(s: Substitution, c: Condition, rm: Map[Symbol, List[Rule]]): List[Substitution] =
  {
    for 
    {
      u <- nfs(c.lhs(s), rm).toList
      s2 <- u.matchWithList(c.rhs(s))
    } 
    yield s ++ s2
  }
  
  /**
   * Conditions are solved left to right, each solution feeding the next condition, so later
   * conditions may use variables bound by earlier ones. An empty condition list returns ss
   * unchanged.
   */
  def oriented(ss: List[Substitution], cs: List[Condition], rm: Map[Symbol, List[Rule]]): List[Substitution] = cs match
  {
    case Nil => ss
    case c :: cs1 => 
    {
      for
      {
        s <- ss
        ss2 = oriented(s, c, rm)
        res <- oriented(ss2, cs1, rm)
      }
      yield res
    }
  }
  
  // Applies the strategy to each direct argument and rebuilds the term around it.
  def nested(s: Strategy) : Strategy = 
  { 
    case Var(v)    => Nil
    case Fun(f, ts) => 
    {
      for 
      {
        (n, cl, t) <- ts.listContexts
        Reduct(r0, p0, rl, subst) <- s(t)
      } 
      // Prefixes the argument's position with n+1, making the reduct's position relative to the
      // whole term.
      yield Reduct(Fun(f, cl(r0)), (n+1) <:: p0, rl, subst)
    }
  }
  
  def rewriteStep(t: Term, rm: Map[Symbol, List[Rule]]): List[Term] = innerCRewrite(rm)(t).map(_.result)
  
  /** Found breadth-first; the search stops once more than bound reducts are found. */
  def cReducts(t: Term, rm: Map[Symbol, List[Rule]], bound: Int = Int.MaxValue): Set[Term] =
  {
    @tailrec
    def aux(ts: Set[Term], reds: Set[Term]): Set[Term] =
    {
      if(reds.size > bound)
        return reds
      val oneSteps = for
      {
        t <- ts
        Reduct(t2,_,_,_) <- innerCRewrite(rm)(t)
      }
      yield t2
      
      if(oneSteps.isEmpty)
        return reds
      else
        aux(oneSteps -- reds, reds ++ oneSteps)
    }
    
    // The result includes t itself, as its zero-step reduct.
    aux(Set(t), Set(t))
  }
  
  def nfs(t: Term, rm: Map[Symbol, List[Rule]]): Set[Term] =
  {
    @tailrec
    def aux(ts: List[Term], nfs: Set[Term]): Set[Term] =
    {
      val oneSteps = for
      {
        t <- ts
      }
      yield for(Reduct(t2, _,_,_) <- innerCRewrite(rm)(t)) yield t2
      
      // terms without a reduct are normal forms; the others are reduced further
      val (normal, reducible) = ts.zip(oneSteps).partition{ case (_, ts) => ts.isEmpty }
      
      val nnfs = nfs ++ normal.map(_._1).toSet
      val reds = reducible.flatMap(_._2)
      
      // Returns only once every branch has reached a normal form, so an infinite reduction from t
      // keeps this running.
      if(reds.isEmpty)
        return nnfs
      else
        aux(reds, nnfs)
    }
    
    aux(List(t), Set.empty)
  }
  
  
  // Innermost strategy: rewrite at the root only if no argument can be rewritten.
  def innerCRewrite(rm: Map[Symbol, List[Rule]]): Strategy = (t: Term) =>
  {
    // Any argument reduct suppresses the root step, which makes this strategy innermost.
    val rl = nested(innerCRewrite(rm))(t)
    if(rl != Nil)
      rl
    else
      rootCRewrite(rm)(t)
  }
  
  def rootCRewrite(rm: Map[Symbol, List[Rule]]): Strategy = (t: Term) => 
  {
      for
      {
        rule <- rm.getOrElse(t.root, Nil)
        subst <- t.matchWithList(rule.lhs)
        // The rule yields one reduct per substitution satisfying all its conditions; if any
        // condition has no solution, the rule does not apply.
        s2 <- oriented(List(subst), rule.conds, rm)
      } 
      yield Reduct(rule.rhs(s2), Position.epsilon, rule, s2)
  }
}
