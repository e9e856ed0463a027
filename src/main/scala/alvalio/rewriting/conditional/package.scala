package alvalio
package rewriting

package object conditional {
  /**
   * A replacement map: the argument positions of each symbol that may be rewritten.
   */
  type Strategy = Map[Symbol, Set[Int]]
}
