/*
 * Holds one immutable set of options: a METHOD, the cert, inline and irRemoval flags, and four
 * strings. Each updateX method builds a new State that copies every field except the one it
 * replaces, so updates chain, as in State.default.updateCert(true).updateConfStr("x"). The
 * companion's apply is the only constructor these methods call.
 */
package alvalio
package checks

import alvalio.checks.METHOD.METHOD

class State(val method: METHOD, val cert: Boolean, val inline: Boolean, val irRemoval: Boolean, val confStr: String, val infStr: String, val terStr: String, val ncrStr: String) {
  /**
   * Like every update method here, this leaves the receiver untouched, so a caller that drops the
   * returned State loses the change.
   */
  def updateMethod(method: METHOD): State =
    State(method, this.cert, this.inline, this.irRemoval, this.confStr, this.infStr, this.terStr, this.ncrStr)

  def updateCert(cert: Boolean): State =
    State(this.method, cert, this.inline, this.irRemoval, this.confStr, this.infStr, this.terStr, this.ncrStr)

  def updateInline(inline: Boolean): State =
    State(this.method, this.cert, inline, this.irRemoval, this.confStr, this.infStr, this.terStr, this.ncrStr)

  def updateIrRemoval(irRemoval: Boolean): State =
    State(this.method, this.cert, this.inline, irRemoval, this.confStr, this.infStr, this.terStr, this.ncrStr)

  def updateConfStr(confStr: String): State =
    State(this.method, this.cert, this.inline, this.irRemoval, confStr, this.infStr, this.terStr, this.ncrStr)

  def updateInfStr(infStr: String): State =
    State(this.method, this.cert, this.inline, this.irRemoval, this.confStr, infStr, this.terStr, this.ncrStr)

  def updateTerStr(terStr: String): State =
    State(this.method, this.cert, this.inline, this.irRemoval, this.confStr, this.infStr, terStr, this.ncrStr)

  def updateNcrStr(ncrStr: String): State =
    State(this.method, this.cert, this.inline, this.irRemoval, this.confStr, this.infStr, this.terStr, ncrStr)

  override def toString: String =
    s"State(method = $method, cert = $cert, inline = $inline, confStr = $confStr, infStr = $infStr, terStr = $terStr, ncrStr = $ncrStr)"
}

/**
 * Current state after parsing commandline arguments.
 */
object State {
  /**
   * Takes the fields positionally in the same order as the class constructor, so swapping two of
   * the four String arguments still compiles.
   */
  def apply(method: METHOD, cert: Boolean, inline: Boolean, irRemoval: Boolean, confStr: String, infStr: String, terStr: String, ncrStr: String): State =
    new State(method, cert, inline, irRemoval, confStr, infStr, terStr, ncrStr)

  /**
   * A def rather than a val, so each call builds a new State: method UNDEFINED, cert off, inline
   * and irRemoval on, and "all" for every string.
   */
  def default: State =
    apply(METHOD.UNDEFINED, cert = false, inline = true, irRemoval = true, "all", "all", "all", "all")
}
