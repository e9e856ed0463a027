package alvalio.properties

import alvalio.rewriting.conditional.CTRS

object Properties {
  type PC = CTRS => Option[Boolean]

  val properties: Map[String, PC] = Map()
  val default: PC = _ => None
  def not(p: PC): PC = ???
  def or(p: PC, q: PC): PC = ???
  def ors(ps: List[PC]): PC = ???
  def ands(ps: List[PC]): PC = ???

  def check(formula: String, ctrs: CTRS): Option[Boolean] = PropStrat(formula)(ctrs)
}
