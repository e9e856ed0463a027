package stubs

/**
 * Stand-in for the termination tool ttt2: YES when every rule of the TRS on standard input makes the term smaller in
 * size with no variable occurring more often on the right, else MAYBE; then a short proof line.
 */
object Ttt2 {
  def main(args: Array[String]): Unit = Stub.rules(Stub.read()).find(!Stub.decreases(_)) match {
    case None => Stub.answer(args, "YES", "every rule makes the term smaller in size and copies no variable", "trsTerminationProof")
    case Some(r) => Stub.answer(args, "MAYBE", s"the rule $r does not make every instance smaller in size")
  }
}
