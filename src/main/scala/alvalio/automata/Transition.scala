package alvalio
package automata

/** A transition f(q1, ..., qn) -> q of a tree automaton. */
case class Transition(f: rewriting.Symbol, qs: List[State], q: State)
