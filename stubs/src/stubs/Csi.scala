package stubs

/**
 * Stand-in for the confluence tool csi: when every rule of the TRS on standard input makes the term smaller in size
 * with no variable occurring more often on the right (so it terminates), YES when every critical pair joins and NO
 * when one has no common normal form; else MAYBE. Then a short proof line.
 */
object Csi {
  def main(args: Array[String]): Unit = {
    val rs = Stub.rules(Stub.read())
    rs.find(!Stub.decreases(_)) match {
      case Some(r) => Stub.answer(args, "MAYBE", s"the rule $r does not make every instance smaller in size")
      case None => Stub.unjoinable(rs) match {
        case None => Stub.answer(args, "YES", "terminating by size, and every critical pair joins", "crProof")
        case Some(cp) => Stub.answer(args, "NO", s"terminating by size, and the critical pair $cp does not join", "crDisproof")
      }
    }
  }
}
