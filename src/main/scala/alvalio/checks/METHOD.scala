/*
 * An enumeration whose only value is UNDEFINED, typed as METHOD.
 */
package alvalio
package checks

object METHOD extends Enumeration {
  type METHOD = Value
  val UNDEFINED = Value
}
