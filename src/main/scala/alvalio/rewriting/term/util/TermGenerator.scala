/*
 * Builds random terms over a signature, by default three variables and constants a and b, with
 * unary g and binary f.
 */
package alvalio
package rewriting.term
package util

import alvalio.rewriting.{Symbol => Sym}
import scala.util.Random

abstract class Signature {
  val vars: Set[Sym]
  val funs: Map[Sym, Int]
  val varList: List[Sym]
  val funList: List[(Sym, Int)]
}

object TermGenerator {

  implicit object DefaultSignature extends Signature {
    val vars = Set(Sym("x"), Sym("y"), Sym("z"))
    val funs = Map(Sym("a") -> 0, Sym("b") -> 0, Sym("g") -> 1, Sym("f") -> 2)
    val varList = vars.toList
    val funList = funs.toList
  }

  private lazy val rand = new Random()
  private val defaultMaxDepth = 10

  def term(maxDepth: Int)(implicit sig: Signature): Term = {
    // Returns a variable at depth zero and otherwise with chance 1/maxDepth, so with maxDepth 10
    // the root is a variable one time in ten.
    if(maxDepth == 0 || rand.nextInt(maxDepth) == 0) {
      variable
    } else {
      val (f, i) = sig.funList(rand.nextInt(sig.funs.size))
      // subterms are drawn from the same signature
      val ts = ((0 until i) map { _ => term(maxDepth - 1)(sig) }).toList
      Fun(f, ts)
    }
  }
  def term(implicit sig: Signature): Term = term(this.defaultMaxDepth)
  def variable(implicit sig: Signature) : Term = {
    // Indexes varList with a bound taken from the size of vars, relying on both holding the same
    // symbols.
    val x = sig.varList(rand.nextInt(sig.vars.size))
    Var(x)
  }

  def vars(implicit sig: Signature) = sig.vars
  def funs(implicit sig: Signature) = sig.funs
}
