package alvalio
package checks

import rewriting.conditional.CTRS

object CPF {
  def certificate(ctrs: CTRS, version: String, strategy: String, ps: List[Proof]): scala.xml.Node = ???
}

/** Named by Main as the type of an interactive prover that it never starts. */
class Isabelle2013
