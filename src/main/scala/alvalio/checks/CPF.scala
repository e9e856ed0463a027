package alvalio
package checks

import rewriting.conditional.CTRS
import rewriting.term.parser.XML

/**
 * Certificates in the certification problem format (CPF).
 */
object CPF {
  val cpfVersion = "2.1"

  /**
   * The input system, the CPF version, the proof made of the answer's proofs of format "cpf", and
   * the origin: the tool's name and version, and the strategy that gave the proof.
   */
  def certificate(ctrs: CTRS, version: String, strategy: String, ps: List[Proof]): scala.xml.Node =
    <certificationProblem>
      <input><ctrsInput>{XML(ctrs) \ "trs"}</ctrsInput></input>
      <cpfVersion>{cpfVersion}</cpfVersion>
      <proof>{ps.filter(_.format == "cpf").map(p => scala.xml.XML.loadString(p.text))}</proof>
      <origin><proofOrigin><tool>
        <name>{version.takeWhile(_ != ' ')}</name>
        <version>{version.dropWhile(_ != ' ').trim}</version>
        <strategy>{strategy}</strategy>
      </tool></proofOrigin></origin>
    </certificationProblem>
}

/** Named by Main as the type of an interactive prover that it never starts. */
class Isabelle2013
