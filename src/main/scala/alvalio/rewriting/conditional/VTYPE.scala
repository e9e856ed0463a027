/*
 * Defines a four-value enumeration whose values print as the digits 1 to 4.
 */
package alvalio
package rewriting
package conditional

object VTYPE extends Enumeration {
  type VTYPE = Value
  val ONE = Value("1")
  val TWO = Value("2")
  val THREE = Value("3")
  val FOUR = Value("4")
}
