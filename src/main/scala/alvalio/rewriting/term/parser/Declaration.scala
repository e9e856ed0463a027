/*
 * Models the kinds of declaration a parser can produce, and renders each one back into a
 * parenthesised keyword form through toString. Because the base class is sealed, the match covers
 * every subclass, and Comment and ConditionType print without parentheses.
 */
package alvalio
package rewriting
package term
package parser

import conditional._
import PTYPE._

sealed abstract class Declaration {
  override def toString =
    this match {
      case Comment => "comment"
      case ConditionType(ct) => ct.toString
      // Each element prints with its own toString, and the elements are joined by commas with no
      // spaces.
      case Vars(xs) => "(VAR " ++ xs.mkString(",") ++ ")"
      case Rules(rs) => "(RULES " ++ rs.mkString(",") ++ ")"
      case Overlaps(olps) => "(OVERLAPS " ++ olps.mkString(",") ++ ")"
      case ProblemType(pt) => "(PROBLEM " ++ pt.toString ++ ")"
      case ConditionInput(cs) => "(CONDITION " ++ cs.mkString(",") ++ ")"
    }
}

case object Comment extends Declaration
case class Overlaps(olps : List[(Int, Position, Int)]) extends Declaration
case class ProblemType(pt : PTYPE) extends Declaration
case class ConditionInput(cs : List[Condition]) extends Declaration
case class ConditionType(ct : CTYPE.CTYPE) extends Declaration
case class Vars(xs : List[Symbol]) extends Declaration
case class Rules(rs : List[Rule]) extends Declaration
