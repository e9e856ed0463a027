package alvalio
package checks

/** A proof in a format: "text", or "cpf" for the certificate. */
case class Proof(format: String, text: String)

sealed abstract class Answer {
  def all: List[Proof]
  def messages: List[String] = Nil
  def toShortString: String
  def toBoolean: Boolean = false
  def proofs(format: String): List[Proof] = all.filter(_.format == format)
  def ps(format: String): List[Proof] = proofs(format)
}

case class Yes(all: List[Proof]) extends Answer {
  def toShortString = "YES"
  override def toBoolean = true
}

case class No(all: List[Proof]) extends Answer {
  def toShortString = "NO"
}

/** Unknown, with one message for each check that was tried. */
case class Maybe(ms: List[String])(val all: List[Proof] = Nil) extends Answer {
  def toShortString = "MAYBE"
  override def messages: List[String] = ms
}

object Checks {
  type Check[T] = (T, State) => (Answer, State)
}
