/*
 * Automaton states are Symbols, and a transition converts implicitly into a conditional rule
 * f(q1..qn) -> q.
 */
package alvalio

import alvalio.rewriting._
import alvalio.rewriting.term.Fun

package object automata {
  type State = Symbol

  implicit def Transition2Rule(t : Transition): conditional.Rule = t match {
    case Transition(f, qs, q) => conditional.Rule(new Fun(f, qs.map(x => Fun(x))),Fun(q))
  }
}
