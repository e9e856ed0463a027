package alvalio

import rewriting.conditional.CTRS

package object artefacts {
  class Ctrs(val ctrs: CTRS)
  sealed abstract class Result { def getProof: Option[scala.xml.Node] = ??? }
  case class Yes(proof: scala.xml.Node) extends Result
  case class No(proof: scala.xml.Node) extends Result
  case object Maybe extends Result
  object Strategy {
    def apply(str: String)(ctrs: Ctrs): Result = ???
  }
}
