/*
 * Enumerates bounded conditional rewrite sequences and narrowing derivations for a conditional
 * term rewriting system whose rules are grouped by root symbol. rootStep tries every rule at the
 * root and proves the rule's conditions with oriented and orientedEq, which call sequences to
 * rewrite a condition's left side and unify the result with its right side. innerStep prefers
 * steps inside arguments and falls back to the root. NVS narrows in the same layered way, renaming
 * rules with fresh variables, and toRewriteSeq and toRewriteSeqs turn narrowing steps into rewrite
 * steps. lev bounds how deeply conditions nest and len bounds sequence length.
 */
package alvalio.rewriting.conditional

import alvalio.rewriting.Symbol
import alvalio.rewriting.term._
import alvalio.util._

import scala.annotation.tailrec

/**
  * Narrowing and conditional rewrite sequences for conditional term rewriting systems.
  * */
object Narrowing {

  type Strat = (Term => List[Step])

  type RuleMap = Map[Symbol, List[Rule]]

  type S = Substitution

  /**
   * The proved condition sequences (the newest condition first, because orientedEq prepends), the
   * taboo variables and the accumulated substitution.
   */
  type SatCond = (List[List[Step]], Set[Symbol], S)

  type SatSeq = List[SatCond]

  /**
   * Each entry holds a reached term, its taboo set and its steps, newest first.
   */
  type Terms = List[(Term, Set[Symbol], List[Step])]

  /**
   * Works breadth-first and also returns the start term. For example, with len = 2 and exactly one
   * step from each term, the result has three entries: zero, one and two steps.
   */
  def sequences(rm: RuleMap)(lev: Int, len: Int, taboo: Set[Symbol] = Set.empty)(s: Term): Terms = {
    @tailrec
    def aux(lev: Int, len: Int, seqs: Terms, rs: Terms): Terms = {
      if(len <= 0) return rs
      val eseqs =
        for {
          (t, taboo, ss) <- seqs
          isteps = innerStep(rm)(lev, len, taboo)(t)
          if isteps.nonEmpty
        } yield (t, taboo, ss, isteps)

      // Stops before len is used up once no term in the frontier can step.
      if(eseqs.isEmpty) return rs
      val rs2 =
        for {
          (t, taboo, ss, isteps) <- eseqs
          s <- isteps
        } yield (s.trg, taboo ++ s.xs, s :: ss)

      aux(lev, len - 1, rs2, rs ++ rs2)
    }
    aux(lev, len, List((s, taboo, Nil)), List((s, taboo, Nil)))
  }

  /**
   * Lifts strat into each argument. The stepped argument's source keeps the other arguments
   * unchanged, while its target applies the step's substitution to them.
   */
  def nested(strat: Strat): Strat = {
    case v: Var =>
      Nil
    case Fun(f, ts) =>
      for {
        (i, cl, t) <- ts.listContexts2
        Step(rule, pos, subst, s1, t1, conds, taboo) <- strat(t)
        src = Fun(f, cl(identity)(s1))
      } yield Step(
        rule,
        (i + 1) <:: pos,
        subst,
        src,
        Fun(f, cl(_(subst))(t1)),
        conds,
        taboo ++ src.vars
      )
  }

  def innerStep(rm: RuleMap)(lev: Int, len: Int, taboo: Set[Symbol]): Strat = {
    s: Term =>
      // Steps at the root are tried only when no proper subterm can step, which gives innermost
      // steps priority.
      nested(innerStep(rm)(lev, len, taboo))(s) match {
        case Nil =>
          rootStep(rm)(lev, len, taboo)(s)
        case steps1 =>
          steps1
      }

  }

  /**
   * Rewrites the condition's left side under the current substitution, then unifies the
   * instantiated right side with each reachable term. The unifier updates both the new sequence
   * and all earlier ones.
   */
  def orientedEq(rm: RuleMap)(lev: Int, len: Int)(s: SatCond, c: Condition): SatSeq = {
    for {
      (t, taboo, seq) <- sequences(rm)(lev, len, s._2)(c.lhs(s._3))
      mgu <- c.rhs(s._3).unifyWithList(t)
      (_, subst) = Step.toRewriteSequence(s._3(mgu))(seq)
    } yield {
      (seq.map { _.updateSubst(mgu) } :: s._1.map { _.map { _.updateSubst(mgu) } }, taboo, subst)
    }
  }

  def oriented(rm: RuleMap)(lev: Int, len: Int)(ss: SatSeq, cs: List[Condition]): SatSeq = {
    // When lev is negative, the candidates are returned with their conditions unchecked.
    if (lev < 0) return ss
    cs match {
      case Nil =>
        ss
      case c :: cs =>
        // Conditions are solved from left to right, and each solution branches the search. An
        // earlier solution constrains the later conditions through the substitution.
        ss.flatMap {
          s => oriented(rm)(lev, len)(orientedEq(rm)(lev, len)(s, c), cs)
        }
    }
  }

  def rootStep(rm: RuleMap)(lev: Int, len: Int, taboo0: Set[Symbol]): Strat = {
    s: Term => {
      // When lev is 0 there are no root steps, and this ends the recursion through the conditions.
      if (lev > 0) {
        val taboo1: Set[Symbol] = taboo0 ++ s.vars
        for {
          rule0 <- rm.getOrElse(s.root, Nil)
          // Renames away from the term's own variables too, so the unifier cannot confuse them
          // with the rule's variables.
          rule = rule0.rename(taboo1)
          mgu <- s.unifyWithList(rule.lhs)
          (seqs, taboo2, subst) <- oriented(rm)(lev - 1, len)(List((Nil, taboo1 ++ rule.vars, mgu)), rule.conds)
        } yield Step(
          rule,
          Position.epsilon,
          subst,
          s,
          rule.rhs(subst),
          seqs,
          taboo2
        )
      } else Nil
    }
  }

  type NarrowingSeq = List[NarrowingStep]

  type Vars = Set[Symbol]
  case class NarrowingStep(rule: Rule, pos: Position, subst: S, src: Term, trg: Term, seqs: List[NarrowingSeq]) {
    def toRewriteStep: Step = {
      val (seqs1, _) = toRewriteSeqs(seqs)
      Step(rule, pos, subst, src(subst), trg, seqs1)
    }

    override def toString(): String = {
      val seqsText = seqs.map { ss => ss.map { _.toString } }.mkString(",\n  ")
      s"STEP[\n  |  src: $src,\n  |  trg: $trg\n  |  pos: $pos,\n  |  rule: $rule,\n  |  subst: $subst,\n  |  (\n  |    $seqsText\n  |  ),\n  |]".stripMargin
    }
  }
  def toRewriteSeq(seq: NarrowingSeq): (List[Step], S) = {
    @tailrec
    def aux(subst: S, acc: List[Step], rest: NarrowingSeq): (List[Step], S) = {
      rest match {
        case Nil =>
          (acc.reverse, subst)
        case step :: seq =>
          val step1 = step.toRewriteStep
          // Each step's substitution is applied to the steps already built and is composed into
          // the running one.
          aux(subst(step.subst), step1 :: acc.map { _(step.subst) }, seq)
      }
    }
    aux(Substitution.empty, Nil, seq)
  }

  def toRewriteSeqs(seqs: List[NarrowingSeq]): (List[List[Step]], S) = {
    @tailrec
    def aux(subst0: S, acc: List[List[Step]], seqs: List[NarrowingSeq]): (List[List[Step]], S) = {
      seqs match {
        case Nil =>
          (acc.reverse, subst0)
        case seq :: seqs =>
          val (seq1, subst1) = toRewriteSeq(seq)
          // Applies the same scheme at the level of whole sequences.
          aux(subst0(subst1), seq1 :: acc.map { _.map { _(subst1) } }, seqs)
      }
    }
    aux(Substitution.empty, Nil, seqs)
  }

  class NVS(taboo: Vars) {
    private var state = 0

    /**
     * `.+(1)` adds the element 1 to the set of name lengths. An empty taboo set therefore still
     * gives one N, and every fresh name is longer than any taboo name.
     */
    private val prefix: String = "__" + List.fill(taboo.map { _.toString.length }.+(1).max)('N').mkString

    /**
     * Reserves n numbers starting at state + 1, and the lock keeps concurrent calls from receiving
     * the same names.
     */
    private def fresh(n: Int): Seq[Symbol] = synchronized {
      val i = state
      state += n
      val range = (i + 1) to (i + n)
      range map {j => Symbol(prefix + j) }
    }

    private def freshRenaming(from: Set[Symbol]): Substitution = {
      val fvars = fresh(from.size)
      // Both sides are sorted, so the same set of variables always gets the same pairing.
      val map = Map(from.toSeq sortWith { _ < _ } zip (fvars.map { new Var(_) } sortWith { _ < _ }) : _*)
      new Substitution(map)
    }

    def renameRule(r: Rule): Rule = r(freshRenaming(r.vars))

    /**
     * The rule's conditions are instantiated with the unifier and are narrowed one level lower.
     */
    def narrowAtRoot(rm: RuleMap)(lev: Int, len: Int)(s: Term): List[NarrowingStep] =
      for {
        rule0 <- rm.getOrElse(s.root, Nil)
        rule = renameRule(rule0)
        mgu <- s.unifyWithList(rule.lhs)
        (seqs, subst) <- narrowConditions(rm)(lev - 1, len, mgu)(rule.conds.map { _(mgu) })
      } yield NarrowingStep(
        rule,
        Position.epsilon,
        subst,
        s,
        rule.rhs(subst),
        seqs
      )

    private def nested(rm: RuleMap)(lev: Int, len: Int)(s: Term): List[NarrowingStep] = s match {
      case v: Var =>
        Nil
      case Fun(f, us) =>
      for {
        (i, cl, u) <- us.listContexts2
        NarrowingStep(rule, pos, subst, s1, t, seqs) <- narrow1(rm)(lev, len)(u)
      } yield NarrowingStep(rule, (i + 1) <:: pos, subst, Fun(f, cl(identity)(s1)), Fun(f, cl(_(subst))(t)), seqs)
    }

    def narrow1(rm: RuleMap)(lev: Int, len: Int)(s: Term): List[NarrowingStep] =
      // Keeps root steps and inner steps alike, with the root steps first; innerStep does not keep
      // both.
      narrowAtRoot(rm)(lev, len)(s) ::: nested(rm)(lev, len)(s)

    def narrow(rm: RuleMap)(lev: Int, len: Int)(s: Term): List[(NarrowingSeq, Term, S)] =  {
      @tailrec
      def aux(l: Int, work: List[(NarrowingSeq, Term, S)], result: List[(NarrowingSeq, Term, S)]): List[(NarrowingSeq, Term, S)] = {
        // Collects every sequence up to l steps, including the empty one. Steps are prepended here
        // and reversed at the end.
        if (l <= 0) return result
        val newSeqs = for {
          (steps, t, subst) <- work
          step <- narrow1(rm)(lev, len)(t)
        } yield (step :: steps, step.trg, subst(step.subst))
        if (newSeqs.isEmpty) return result
        else aux(l - 1, newSeqs, result ++ newSeqs)
      }

      aux(len, List((Nil, s, Substitution.empty)), List((Nil, s, Substitution.empty))).map {
        case (steps, t, subst) => (steps.reverse, t, subst)
      }
    }

    /**
     * Applies subst0 only to the last step: its substitution, its target and, recursively, the
     * last of its condition sequences.
     */
    private def updateLastStep(subst0: S): NarrowingSeq => NarrowingSeq = {
      case Nil =>
        Nil
      case NarrowingStep(r, p, subst, s, t, seqs) :: Nil =>
        NarrowingStep(r, p, subst(subst0), s, t(subst0), updateLastSeq(subst0)(seqs)) :: Nil
      case step :: rest =>
        step :: updateLastStep(subst0)(rest)
    }

    private def updateLastSeq(subst0: S): List[NarrowingSeq] => List[NarrowingSeq] = {
      case Nil =>
        Nil
      case seq :: Nil =>
        updateLastStep(subst0)(seq) :: Nil
      case seq :: seqs =>
        seq :: updateLastSeq(subst0)(seqs)
    }

    /**
     * A negative lev yields no solutions, whereas oriented returns its input unchanged. A
     * zero-step derivation succeeds only when the left side already equals the right side. The
     * later conditions get subst1 applied first and then the matcher.
     */
    def narrowConditions(rm: RuleMap)(lev: Int, len: Int, subst0: S): List[Condition] => List[(List[NarrowingSeq], S)] = {
      case Nil if lev >= 0 =>
        (Nil, subst0) :: Nil
      case c :: cs if lev >= 0 =>
        for {
          (steps, t, subst1) <- narrow(rm)(lev, len)(c.lhs)
          matcher <-
            if(steps.isEmpty && t != c.rhs) Nil
            else t.matchWithList(c.rhs)
          (seqs, subst2) <- narrowConditions(rm)(lev, len, (subst0(subst1))(matcher))(cs.map { _(subst1(matcher)) })
        } yield (updateLastStep(matcher)(steps) :: seqs, subst2)
      case _ =>
        Nil
    }
  }
}
