/*
 * Turns a list of options into one optional list, all or nothing.
 */
package alvalio
package util

class OptionList[A](xs: List[Option[A]]) {
  def sequence: Option[List[A]] = {
    if (xs contains None) None
    else Some(xs.flatten)
  }
}
