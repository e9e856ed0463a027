package alvalio
package checks

import rewriting.conditional.CTRS

object CTRSChecks {
  def confluence(ctrs: CTRS, state: State): (Answer, State) = ???
  def quasiDecreasingness(ctrs: CTRS, state: State): (Answer, State) = ???
}
