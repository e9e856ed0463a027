package alvalio

import rewriting.conditional.CTRS
import checks.{CTRSChecks, CPF}

package object artefacts {
  class Ctrs(val ctrs: CTRS)

  /** The outcome of a strategy: for YES and NO, the CPF certificate. */
  sealed abstract class Result(val getProof: Option[scala.xml.Node])
  case class Yes(proof: scala.xml.Node) extends Result(Some(proof))
  case class No(proof: scala.xml.Node) extends Result(Some(proof))
  case object Maybe extends Result(None)

  /**
   * A strategy is a whitespace-separated list of confluence check names and `maybe`, tried in order
   * until a check answers YES or NO; `maybe` ends it with MAYBE.
   */
  object Strategy {
    def apply(str: String)(ctrs: Ctrs): Result = str.split("\\s+").filter(_.nonEmpty).iterator
      .takeWhile(_ != "maybe")
      .map(check => CTRSChecks.confluence(ctrs.ctrs, Main.state.updateConfStr(check).updateCert(true))._1)
      .collectFirst {
        case checks.Yes(ps) => Yes(CPF.certificate(ctrs.ctrs, Main.version, str, ps))
        case checks.No(ps) => No(CPF.certificate(ctrs.ctrs, Main.version, str, ps))
      }.getOrElse(Maybe)
  }
}
