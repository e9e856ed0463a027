package alvalio.properties

import scala.util.parsing.combinator.RegexParsers

import Properties._

object PropStrat extends RegexParsers {

/*
STRAT ::= COND
COND ::= DISJ | DISJ => DISJ
DISJ ::= CONJ | CONJ ‘|’ DISJ
CONJ ::= NEG | NEG ‘&’ CONJ
NEG ::= TERM | !NEG
TERM ::= PROP | (STRAT)
PROP ::= property
*/

  def strat = cond

  def cond: Parser[PC] = disj ~ opt("=>" ~ disj) ^^ {
    case p ~ None => p
    // p => q is built as !p | q. Only one "=>" is accepted, so a => b => c fails to parse.
    case p ~ Some(_ ~ q) => or(Properties.not(p), q)
  }

  def disj: Parser[PC] = conj ~ rep("|" ~ conj) ^^ {
    case p ~ Nil => p
    case p ~ reps => ors(p :: (reps map { case (_ ~ p) => p}))
  }

  def conj: Parser[PC] = neg ~ rep("&" ~ neg) ^^ {
    case p ~ Nil => p
    case p ~ reps => ands(p :: (reps map { case (_ ~ p) => p}))
  }

  def neg: Parser[PC] = rep("!") ~ term ^^ {
    case Nil ~ p => p
    case nots ~ p => nots.foldLeft(p){case (q, _) => Properties.not(q)}
  }

  /**
   * An unknown name resolves to default instead of failing the parse.
   */
  def ident: Parser[PC] = "[a-z0-9_]+".r ^^ { x => properties.getOrElse(x, default) }

  def term: Parser[PC] = ident | "(" ~> strat <~ ")"

  /**
   * parseAll rejects leftover input, and any parse failure is thrown as a RuntimeException.
   */
  def apply(input: String): PC = parseAll(strat, input) match {
    case Success(result, _) => result
    case failure: NoSuccess => throw new RuntimeException(failure.msg)
  }
}
