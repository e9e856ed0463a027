/*
 * Keeps a mutable table of variable symbols and of function symbols with their arities, queried by
 * membership and arity lookups. toString prints the signature line and then the variables line.
 */
package alvalio
package rewriting
package term
package parser

import alvalio.show._

class Symbols {
  import scala.collection.mutable

  private val vars: mutable.Set[Symbol] = mutable.Set()
  private val funs: mutable.Map[Symbol, Int]  = mutable.Map()
  
  def addVar(x: Symbol) = vars.add(x)
  def isVar(x: Symbol) = vars.contains(x)

  /**
   * Adding a function that is already present replaces its arity, so the last call wins.
   */
  def addFun(f: Symbol, n: Int): mutable.Map[Symbol, Int] = funs += f -> n  // update or add
  def isFun(f: Symbol) = funs.contains(f)
  def getArity(f: Symbol) = if(isFun(f)) Some(funs(f)) else None

  def toStringBuilder(implicit b: ImplicitBuilder): StringBuilder = {
    val tableBuilder = "SYMBOL TABLE:".toStringBuilder
    val sigBuilder = funs.mkStringBuilder("{", ", ", "}")(tableBuilder.append("\n  Signature: "))
    vars.mkStringBuilder("{", ", ", "}")(sigBuilder.append("\n  Variables: "))
  }

  override def toString: String = toStringBuilder(ImplicitBuilder.emptyImplicitBuilder).result()
}
