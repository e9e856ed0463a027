package alvalio
package checks

import rewriting.conditional.{CTRS, Overlap}

object CPChecks {
  def infeasibility(p: (Overlap, CTRS), state: State): (Answer, State) = ???
}
