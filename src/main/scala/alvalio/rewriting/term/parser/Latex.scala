/*
 * Renders a conditional rewrite system as LaTeX. The system becomes an alignat* block with one
 * rule per row, and each rule joins its rendered sides and conditions. Each term renders its
 * variables through vs, and its function names through the implicit map and then fs.
 */
package alvalio
package rewriting
package term
package parser

import alvalio.rewriting.conditional.{CTRS, Rule}

object Latex {
  private var fs: String => String = identity
  private var vs: String => String = identity
  implicit val cm: Map[String, String] = Map.empty

  def fm(name: String)(str: String) = "\\" + name + "{" + str + "}"

  def setFun(f: String => String): Unit = {fs = f}
  def setVar(f: String => String): Unit = {vs = f}

  /**
   * Renames through the map first, falling back to the name itself, then applies fs; after
   * setFun(fm("mathsf")) an unmapped f prints as \mathsf{f}.
   */
  private def str(f: String)(implicit cm: Map[String, String]) = fs(cm.getOrElse(f, f))

  def apply(ctrs: CTRS)(implicit cm: Map[String, String]): String =
    "\\begin{alignat*}{1}\n" +
      ctrs.rules.foldRight("")((r, str) => apply(r) + " \\\\\n" + str) +
    "\\end{alignat*}"

  def apply(rule: Rule)(implicit cm: Map[String, String]): String = {
    val Rule(lhs, rhs, conds) = rule
    apply(lhs) + " &\\to " + apply(rhs) +
      (if(conds.isEmpty) "" else conds.zipWithIndex.foldLeft(" ~\\Leftarrow~ "){case (str, (c, i)) =>
        str + apply(c.lhs) + " \\approx " + apply(c.rhs) + (if(i < conds.size-1) ",~ " else "")
      })
  }

  def apply(t: Term)(implicit cm: Map[String, String]): String = t match {
    case _:Var => vs(t.toString)
    case Fun(f, Nil) => str(f.toString)
    case Fun(f, ts) => ts.zipWithIndex.foldLeft(str(f.toString) + "("){
      case (str, (t, i)) => str + apply(t) + (if(i < ts.size-1) "," else "")
    } + ")"
  }
}
