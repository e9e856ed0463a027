/*
 * Minimal monad interface: unit wraps a value, and >>= chains computations.
 */
package alvalio.util

trait Monad[A] {
  def unit(t: A): Monad[A]
  def >>=[B](op: A => Monad[B]): Monad[B]
}
