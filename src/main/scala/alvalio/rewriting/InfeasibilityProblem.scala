/*
 * Writes an infeasibility problem as text into one shared implicit builder. The order is fixed: a
 * header, a comment naming the source file, the CTRS in WST form, the variables of the conditions,
 * and then the conditions.
 */
package alvalio
package rewriting

import alvalio.rewriting.conditional.{CTRS, Condition}
import alvalio.show.ImplicitBuilder

class InfeasibilityProblem(private[this] val path: String, private[this] val ctrs: CTRS, private[this] val cs: List[Condition]) {
  def toStringBuilder(implicit b: ImplicitBuilder): StringBuilder = {
    import alvalio.show._
    b append "(PROBLEM INFEASIBILITY)\n"
    val file = this.path.split('/').last
    // Drops only the last extension: "dir/foo.bar.trs" gives "foo.bar", while a name with no dot
    // gives "".
    val basename = file.split('.').init.mkString(".")
    b append s"(COMMENT COPS $basename)\n"
    ctrs.toWSTStringBuilder
    // Merges every condition's variables into a Set, so a variable shared by several conditions is
    // printed once.
    val xs = this.cs.foldRight(Set.empty[String])(_.vars ++ _)
    xs.mkStringBuilder("(VAR ", " ", ")\n")
    this.cs.mkStringBuilder("(CONDITION ", ", ", ")\n")
  }

  override def toString: String =
    // Starts from a fresh, empty builder, so repeated calls never share output.
    this.toStringBuilder(ImplicitBuilder.emptyImplicitBuilder).result()
}

object InfeasibilityProblem {
  def apply(path: String, ctrs: CTRS, cs: List[Condition]): InfeasibilityProblem =
    new InfeasibilityProblem(path, ctrs, cs)
}
