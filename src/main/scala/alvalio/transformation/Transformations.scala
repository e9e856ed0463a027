package alvalio
package transformation

import rewriting.conditional.{CTRS, Strategy}

/** A transformation of a system, with what it does in one line. */
abstract class T(val description: String) extends (CTRS => CTRS)

object Transformations {
  val transformations: Map[String, T] = Map(
    "id" -> new T("the identity") { def apply(ctrs: CTRS) = ctrs }
  )
}

/** The result of a transformation as a system. */
object Tranformed2CTRS {
  def apply(ctrs: CTRS): CTRS = ctrs
}

object Ucs { var mu: Strategy = Map() }
object Xi { var mu: Strategy = Map() }
object Xi2 { var mu: Strategy = Map() }
object Xi2Var { var mu: Strategy = Map() }
