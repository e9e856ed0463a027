package alvalio
package checks

import rewriting.conditional.CTRS

object CTRSChecks {
  def confluence(ctrs: CTRS, state: State): (Answer, State) = ???

  /**
   * Quasi-decreasingness by the checks of state.terStr ("all" is u, v), tried in order until the termination checker
   * answers YES: u, termination of the unraveled TRS; v, termination of the rules l -> r and l -> s_i for every
   * condition s_i == t_i, with the embedding rules.
   */
  def quasiDecreasingness(ctrs: CTRS, state: State): (Answer, State) = {
    val checks: Map[String, () => Answer] = Map(
      "u" -> (() => termination("u: termination of the unraveled TRS", transformation.Ucs(ctrs), state)),
      "v" -> (() => termination("v: termination of l -> r and l -> s_i with the embedding rules",
        embedded(ctrs, r => r.rhs :: r.conds.map(_.lhs)), state)))
    val names = if (state.terStr == "all") List("u", "v") else state.terStr.split("[,\\s]+").toList.filter(_.nonEmpty)
    val tried = names.foldLeft(List[Answer]()) { (as, n) =>
      if (as.exists(_.toBoolean)) as else as :+ checks.get(n).fold(Maybe(List(s"$n: no such termination check"))())(_())
    }
    (tried.find(_.toBoolean).getOrElse(Maybe(tried.flatMap(_.messages))(tried.flatMap(_.all))), state)
  }

  /**
   * The termination checker (with state.cert the certifier) on trs for the check `name`: YES with a text proof naming
   * the check and the tool's answer, and with state.cert the tool's CPF part; else MAYBE with one message. A checker
   * that can't be started answers MAYBE; a TimeoutException goes on to the caller.
   */
  private[alvalio] def termination(name: String, trs: CTRS, state: State): Answer = {
    val key = if (state.cert) "termination_certifier" else "termination_checker"
    val tool = Main.tools(key)._1
    try {
      val (answer, rest) = util.Pipe(key, rewriting.term.parser.TRS(trs)).trim.linesIterator.toList match {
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
  private[alvalio] def embedded(ctrs: CTRS, parts: rewriting.conditional.Rule => List[rewriting.term.Term]): CTRS = {
    import rewriting.term.{Fun, Var}
    val xs = rewriting.VarSymbols.fresh(ctrs.funs.keySet, ctrs.funs.values.maxOption.getOrElse(0)).toList.sorted.map(Var(_))
    val emb = for ((f, n) <- ctrs.funs.toList; x <- xs.take(n)) yield rewriting.conditional.Rule(Fun(f, xs.take(n)), x)
    CTRS(ctrs.rules.flatMap(r => parts(r).map(rewriting.conditional.Rule(r.lhs, _))) ++ emb, rewriting.conditional.CTYPE.UNCONDITIONAL)
  }
}
