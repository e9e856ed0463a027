package alvalio
package checks

import rewriting.term._
import rewriting.conditional._
import rewriting.conditional.CTYPE._
import rewriting.term.parser.{TRS, XML}
import transformation.Ucs

object CTRSChecks {
  /**
   * Confluence by the criteria that --conf names, tried in order until one answers YES or NO, after
   * inlining of conditions (state.inline) and removal of rules whose conditions are infeasible
   * (state.irRemoval).
   */
  def confluence(ctrs: CTRS, state: State): (Answer, State) = {
    val simple = if (state.inline) CTRS(ctrs.rules.map(inlined), ctrs.ctype) else ctrs
    val sys = if (state.irRemoval) CTRS(simple.rules.filterNot(infeasibleConds(simple, state)), ctrs.ctype) else simple
    val answer = inOrder(selected(state.confStr, List("U", "A", "B", "C", "NON")), confluenceCheck(sys, state))
    val changed = Proof("text", "Inlining of conditions and removal of infeasible rules give:\n" + sys.rules.mkString("\n"))
    (answer match {
      case Yes(ps) if sys != ctrs => Yes(changed :: ps)
      case No(ps) if sys != ctrs => No(changed :: ps)
      case a => a
    }, state)
  }

  /**
   * Quasi-decreasingness by the checks of state.terStr ("all" is u, v), tried in order until the termination checker
   * answers YES: u, termination of the unraveled TRS; v, termination of the rules l -> r and l -> s_i for every
   * condition s_i == t_i, with the embedding rules.
   */
  def quasiDecreasingness(ctrs: CTRS, state: State): (Answer, State) = {
    val check: String => Answer = {
      case "u" => external("u: termination of the unraveled TRS", "termination_checker", Ucs(ctrs), state)
      case "v" => external("v: termination of l -> r and l -> s_i with the embedding rules", "termination_checker",
        embedded(ctrs, r => r.rhs :: r.conds.map(_.lhs)), state)
      case n => Maybe(List(s"$n: no such termination check"))()
    }
    (inOrder(selected(state.terStr, List("u", "v")), check), state)
  }

  /** The names in a list of checks (commas or spaces); "all" is every check, in order. */
  def selected(str: String, all: List[String]): List[String] =
    if (str.trim == "all") all else str.split("[,\\s]+").filter(_.nonEmpty).toList

  /** Runs the checks in order until one answers YES or NO; MAYBE keeps the messages of all. */
  def inOrder(names: List[String], check: String => Answer, ms: List[String] = Nil, ps: List[Proof] = Nil): Answer =
    names match {
      case Nil => Maybe(ms)(ps)
      case n :: rest => check(n) match {
        case m: Maybe => inOrder(rest, check, ms ++ m.ms, ps ++ m.all)
        case a => a
      }
    }

  /**
   * The tool under `key` (with state.cert its certifier) on the system for the check `name`: YES with a text proof
   * naming the check and the tool's answer, and with state.cert the tool's CPF part; else MAYBE with one message. A
   * tool that can't be started answers MAYBE; a TimeoutException goes on to the caller.
   */
  private[alvalio] def external(name: String, key: String, trs: CTRS, state: State): Answer = {
    val k = if (state.cert) key.replace("checker", "certifier") else key
    val tool = Main.tools(k)._1
    try {
      val (answer, rest) = alvalio.util.Pipe(k, TRS(trs)).trim.linesIterator.toList match {
        case a :: r => (s"$name, by $tool: $a", r)
        case Nil => (s"$name, by $tool: no answer", Nil)
      }
      // The text proof has one line for the answer and one for each line of the tool's proof.
      val text = (answer :: (if (state.cert) Nil else rest)).map(Proof("text", _))
      if (answer.endsWith(": YES")) Yes(text ++ (if (state.cert) List(Proof("cpf", rest.mkString("\n"))) else Nil))
      else Maybe(List(answer))(text)
    } catch {
      case _: java.io.IOException => Maybe(List(s"$name: $tool could not be started"))()
    }
  }

  /** The rules l -> u for every rule l -> r and each u in parts(rule), with the embedding rules f(x1..xn) -> xi. */
  private[alvalio] def embedded(ctrs: CTRS, parts: Rule => List[Term]): CTRS = {
    val xs = rewriting.VarSymbols.fresh(ctrs.funs.keySet, ctrs.funs.values.maxOption.getOrElse(0)).toList.sorted.map(Var(_))
    val emb = for ((f, n) <- ctrs.funs.toList; x <- xs.take(n)) yield Rule(Fun(f, xs.take(n)), x)
    CTRS(ctrs.rules.flatMap(r => parts(r).map(Rule(r.lhs, _))) ++ emb, UNCONDITIONAL)
  }

  /** The CPF proofs of an answer inside an element naming the criterion. */
  private def cpf(tag: String, a: Answer): String = s"<$tag>${a.proofs("cpf").map(_.text).mkString}</$tag>"

  private def proofs(text: String, cpf: String): List[Proof] = List(Proof("text", text), Proof("cpf", cpf))

  private def confluenceCheck(ctrs: CTRS, state: State)(name: String): Answer = {
    lazy val oriented = ctrs.ctype == ORIENTED || ctrs.ctype == UNCONDITIONAL
    lazy val overlaps = ctrs.overlaps.filterNot(_.isInfeasible(ctrs, state)._1.toBoolean)
    name match {
      case "U" =>
        if (!(oriented && ctrs.isDeterministic && ctrs.isWeaklyLeftLinear))
          Maybe(List("U: the system is not a weakly left-linear deterministic oriented CTRS."))()
        else external("U: the system is a weakly left-linear deterministic CTRS; confluence of its unraveling",
            "confluence_checker", Ucs(ctrs), state) match {
          case y: Yes => Yes(y.proofs("text") :+ Proof("cpf", cpf("unraveling", y)))
          case a => a
        }
      case "A" =>
        if (oriented && ctrs.vtype <= VTYPE.THREE && ctrs.isAlmostOrthogonalMI && ctrs.isExtendedProperlyOriented && ctrs.isRightStable)
          Yes(proofs("A: the system is an almost orthogonal (modulo infeasibility), extended properly oriented, right-stable oriented 3-CTRS, hence confluent.",
            "<almostOrthogonalProperlyOrientedRightStable/>"))
        else Maybe(List("A: the system is not an almost orthogonal (modulo infeasibility), extended properly oriented, right-stable oriented 3-CTRS."))()
      case "B" =>
        lazy val (qd, _) = quasiDecreasingness(ctrs, state)
        lazy val rm = ctrs.rules.groupBy(_.lhs.root)
        lazy val unjoinable = overlaps.map(_.criticalPair).filter(cp =>
          (Rewriting.cReducts(cp.s, rm) intersect Rewriting.cReducts(cp.t, rm)).isEmpty)
        if (!(oriented && ctrs.isStronglyDeterministic))
          Maybe(List("B: the system is not a strongly deterministic oriented CTRS."))()
        else if (!qd.toBoolean) Maybe(List("B: the system could not be shown quasi-decreasing."))(qd.all)
        else if (unjoinable.nonEmpty) Maybe(List(s"B: the critical pair ${unjoinable.head} is neither infeasible nor joinable."))()
        else Yes(proofs("B: the system is quasi-decreasing and strongly deterministic, and every critical pair is infeasible or joinable, hence confluent.\n" +
          qd.proofs("text").map(_.text).mkString("\n"), cpf("quasiDecreasingStronglyDeterministicJoinable", qd)))
      case "C" =>
        if (oriented && ctrs.isOrthogonalMI && ctrs.isAlmostNormal)
          Yes(proofs("C: the system is orthogonal (modulo infeasibility) and almost normal, hence confluent.", "<orthogonalAlmostNormal/>"))
        else Maybe(List("C: the system is not orthogonal (modulo infeasibility) and almost normal."))()
      case "NON" =>
        val rm = ctrs.rules.groupBy(_.lhs.root)
        (for {
          cp <- ctrs.criticalPairs.iterator
          s <- instances(cp.lcs ++ cp.rcs, rm).headOption.iterator
          rs <- reducts(cp.s(s), rm).iterator
          rt <- reducts(cp.t(s), rm).iterator
          if (rs intersect rt).isEmpty
        } yield No(proofs(
          s"NON: the critical pair $cp has the instance $s, whose conditions hold; its sides ${cp.s(s)} and ${cp.t(s)} " +
            s"have the disjoint sets of reducts ${rs.mkString("{", ", ", "}")} and ${rt.mkString("{", ", ", "}")}, so the system is not confluent.",
          <nonJoinableFork>{XML(cp.s(s))}{XML(cp.t(s))}</nonJoinableFork>.toString))).nextOption()
          .getOrElse(Maybe(List("NON: no critical pair with an instance that satisfies its conditions and has disjoint reducts was found."))())
      case other => Maybe(List(s"$other: no such confluence check."))()
    }
  }

  /** NON's bound on the number of reducts it searches. */
  private val bound = 1000

  /**
   * Substitutions under which the conditions hold: for each condition in turn, a reduct of its left side
   * that the search of cReducts finds within `bound`, unified with its right side. Lazy, since NON takes
   * only the first, and every reduct that unifies with a variable multiplies the candidates.
   */
  private def instances(cs: List[Condition], rm: Map[rewriting.Symbol, List[Rule]]): LazyList[Substitution] =
    cs.foldLeft(LazyList(Substitution.empty)) { (ss, c) =>
      for (s <- ss; u <- Rewriting.cReducts(c.lhs(s), rm, bound).to(LazyList); m <- u.unifyWithList(c.rhs(s))) yield s(m)
    }

  /** All reducts of t, if there are at most `bound` of them. */
  private def reducts(t: Term, rm: Map[rewriting.Symbol, List[Rule]]): Option[Set[Term]] =
    Some(Rewriting.cReducts(t, rm, bound)).filter(_.size <= bound)

  /**
   * Replaces a condition s == x, with x a variable not in the left side and in no other condition's
   * right side, by x := s in the rest of the rule.
   */
  private def inlined(rule: Rule): Rule = rule.conds.find {
    case c @ Condition(_, Var(x)) => !rule.lhs.vars.contains(x) && rule.conds.forall(d => (d eq c) || !d.rhs.vars.contains(x))
    case _ => false
  } match {
    case Some(c @ Condition(s, Var(x))) =>
      val sub = Substitution(Map(x -> s))
      inlined(Rule(rule.lhs, rule.rhs(sub), rule.conds.filterNot(_ eq c).map(_(sub))))
    case _ => rule
  }

  /** The rule's conditions are infeasible. */
  private def infeasibleConds(ctrs: CTRS, state: State)(rule: Rule): Boolean =
    CPChecks.shownBy(rule.conds, ctrs, state).isDefined
}
