/*
 * An enumeration whose only value is INFEASIBILITY, typed as PTYPE.
 */
package alvalio
package rewriting
package conditional

object PTYPE extends Enumeration {
  type PTYPE = Value
  val INFEASIBILITY = Value
}
