/*
 * Names the four kinds of conditional rule and maps each kind to the relation symbol written
 * between the sides of a condition.
 */
package alvalio
package rewriting
package conditional

object CTYPE extends Enumeration {
  type CTYPE = Value
  val UNCONDITIONAL, SEMI_EQUATIONAL, JOIN, ORIENTED = Value

  class CTYPEValue(private[this] val v: CTYPE) {
    def toRelString: String =
      v match {
        case UNCONDITIONAL => ""
        case SEMI_EQUATIONAL => "="
        case JOIN => "-><-"
        case ORIENTED => "->"
      }
  }

  /**
   * Lets toRelString be called straight on a CTYPE, e.g. JOIN.toRelString gives "-><-".
   */
  implicit def value2CTYPEValue(v: CTYPE): CTYPEValue =
    new CTYPEValue(v)
}
