package stubs

import alvalio.rewriting.conditional.Rule
import alvalio.rewriting.term.parser.ConditionInput

/**
 * Stand-in for the equational prover waldmeister. It reads `(VAR ...)(RULES ...)(VAR )(CONDITION a == b)` as
 * TRS.maedmax writes it: the rules as equations (their conditions dropped), the CONDITION as the goal a = b. It
 * orients each equation so that it makes the term smaller in size with no variable occurring more often on the
 * right; if one can't be oriented it prints nothing. Else it prints "Goal proved." when a and b have a common normal
 * form, else "System completed." when every critical pair joins, else nothing.
 */
object Waldmeister {
  def main(args: Array[String]): Unit = {
    val ds = Stub.read()
    val es = Stub.rules(ds).map(r => List(Rule(r.lhs, r.rhs), Rule(r.rhs, r.lhs)).find(Stub.decreases))
    val goal = ds.collectFirst { case ConditionInput(g :: _) => g }
    val rs = es.flatten
    if (es.forall(_.isDefined))
      if (goal.exists(g => Stub.joins(rs, g.lhs, g.rhs)))
        Stub.answer(args, "Goal proved.", s"the equations oriented by size rewrite both sides of ${goal.get} to one normal form", "equationalProof")
      else if (Stub.unjoinable(rs).isEmpty)
        Stub.answer(args, "System completed.", "the equations oriented by size terminate and every critical pair joins", "completionProof")
  }
}
