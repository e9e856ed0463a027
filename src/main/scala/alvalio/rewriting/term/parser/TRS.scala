/*
 * Parses a parenthesized text format of (conditional) rewrite systems into a CTRS, overlap triples
 * and optional infeasibility conditions, and prints CTRS values back into that format in several
 * variants. Reading goes from apply(file) through spec and decl, which yield Declaration values,
 * then assemble folds them into rules, condition type, overlaps, conditions and problem type.
 * Parsing shares the mutable symbol table in symbols, so a VAR section must come before any term
 * that uses its variables, and apply(file) or setVars must reset the table before fresh input.
 * Each printer feeds the builder of one section into the next, so sections come out in call order.
 */
package alvalio.rewriting.term.parser

import alvalio._, util._, rewriting._
import conditional._, CTYPE._, PTYPE._
import term._
import alvalio.show._
import alvalio.util.io.writeFile

import scala.util.parsing.combinator._
import java.io.FileReader

object TRS extends RegexParsers {
  /**
   * Shared parse state: variable names and function arities collected so far. It is replaced only
   * by apply(file) and setVars; termOf keeps whatever they left.
   */
  private var symbols = new Symbols
  /**
   * Start value of the fold in assemble, so a file without CONDITIONTYPE stays UNCONDITIONAL.
   */
  private val ctype: CTYPE = UNCONDITIONAL

  def ident: Parser[String] = """[^"()| ,\s\t\n]+""".r
  def copsnum: Parser[String] = """\d+""".r
  /**
   * Skips the body of an unknown declaration while tracking paren depth i. At depth 0 it stops
   * before an unmatched ")", which spec then consumes. For "(FOO a (b c) d)", "(" raises the depth
   * to 1, "c)" drops it back to 0, and the parser stops before the last ")".
   */
  def anylist(i: Int): Parser[Unit] =
    if (i > 0) ("(" ~ anylist(i+1) | ")" ~ anylist(i-1) | """.""".r ~ anylist(i)) ^^ { x => ()} // stay within nested list
    else (("(" ~ anylist(i+1) | """[^)]""".r ~ anylist(i)) ^^ { x => ()}) | success(())      // end expression possible
  /**
   * Comment values fall into the catch-all case of assemble and are dropped.
   */
  def anylist: Parser[Declaration] = anylist(0) ^^ { x => Comment}
  
  /**
   * Registers the name as a variable while parsing, which is how term later tells variables from
   * constants.
   */
  def variable: Parser[Symbol] = ident ^^ { x => symbols.addVar(x); x }
  def vars: Parser[Declaration] = rep(variable) ^^ Vars

  /**
   * An unknown type throws instead of failing, so the whole parse aborts rather than backtracking
   * to anylist.
   */
  def condty: Parser[Declaration] = (("ORIENTED" ^^ (x => ConditionType(ORIENTED)))
                                    | ("JOIN" ^^ (x => ConditionType(JOIN)))
                                    | ("SEMI-EQUATIONAL" ^^ (x => ConditionType(SEMI_EQUATIONAL)))
                                    | (ident ^^ (x => throw new RuntimeException(s"Conditiontype '${x}' is not supported."))))
  
  def strategy: Parser[Declaration] = ("""\w+""".r ^^ (x => throw new RuntimeException("STRATEGY is not supported.")))

  def problem: Parser[Declaration] = (("INFEASIBILITY" ^^ (x => ProblemType(INFEASIBILITY)))
                                     | (ident ^^ (x => throw new RuntimeException(s"Problem type '${x}' not supported."))))

  def condition: Parser[Declaration] = conds ^^ ConditionInput
  
  /**
   * "needs" is used for fewer than two numbers: "COPS 12" gives "COPS 12 needs to be inlined."
   */
  def cops: Parser[Declaration] = rep(copsnum) ^^ (list => throw new RuntimeException(s"COPS ${list.mkString(",")} need${if (list.length < 2) "s" else ""} to be inlined."))

  /**
   * A bare identifier is a variable if declared, else a constant of arity 0. With x declared,
   * "f(x, a)" gives Var("x"), registers a with arity 0 and f with arity 2.
   */
  def term: Parser[Term] = (ident ~ opt("(" ~> repsep(term, ",") <~ ")") ^^ {
    case s ~ None =>
      if (symbols.isVar(s)) Var(s)
      else symbols.getArity(s) match {
        // Using a symbol bare after it was seen with arguments, such as "f(x)" then "f", is
        // rejected here.
        case Some(arity) if (arity != 0) => throw new RuntimeException(s"The symbol '${s}' is already defined with another arity.")
        case Some(_) => Fun(s, List())
        case None => symbols.addFun(s, 0); Fun(s, List())
      }
    // "f()" gives an empty argument list and registers f with arity 0.
    case s ~ Some(args) => symbols.addFun(s,args.size); Fun(s, args)
  })
  
  def cond: Parser[Condition] = (term ~ "==" ~ term ^^ { case s ~ _ ~ t => Condition(s,t) })
  def conds = repsep(cond, ",")

  /**
   * "->=" is tried before "->" so its "=" is not left over for the right-hand term. Both arrows
   * yield the same Rule, so the difference is not kept.
   */
  def rule: Parser[Rule] = (term ~ ("->=" | "->") ~ term ~ opt("|" ~> conds) ^^ {
    case l ~ _ ~ r ~ None => Rule(l, r, List())
    case l ~ _ ~ r ~ Some(cs) => Rule(l, r, cs)
  })
  def rules: Parser[Declaration] = rep(rule) ^^ Rules

  /**
   * Reads the text of a Scala List of Ints, e.g. "List(2, 1)" gives List(2, 1) and "List()" gives
   * Nil.
   */
  def intlist: Parser[List[Int]] = ("List(" ~ repsep("""\d+""".r,",") ~ ")" ^^ { case _ ~ is ~ _ => is map (i => i.toInt) })
  /**
   * Reads the lines written by the OVERLAPS printer: "1, List(2, 1), 3" gives (1, Position(2, 1),
   * 3).
   */
  def overlap: Parser[(Int,Position,Int)] = ("""\d+""".r ~ "," ~ intlist ~ ", " ~ """\d+""".r ^^ {
    case lid ~ _ ~ pos ~ _ ~ rid => (lid.toInt, Position(pos:_*), rid.toInt)
  })
  def overlaps: Parser[Declaration] = rep(overlap) ^^ Overlaps

  /**
   * anylist comes last as the fallback, so unknown keywords are skipped as comments.
   */
  def decl: Parser[Declaration] = ("CONDITIONTYPE" ~> condty
                                  |"VAR" ~> vars
                                  |("THEORY" ^^ { x => throw new RuntimeException("THEORY is not supported.")})
                                  |"RULES" ~> rules
                                  |"OVERLAPS" ~> overlaps
                                  |"STRATEGY" ~> strategy
                                  |"PROBLEM" ~> problem
                                  |"CONDITION" ~> condition
                                  |"COPS" ~> cops
                                  |anylist)
  def spec: Parser[List[Declaration]] = rep("(" ~> decl <~ ")")
  
  /**
   * Rules, overlaps and conditions are appended in file order across repeated sections. A later
   * CONDITIONTYPE replaces an earlier one, while orElse keeps only the first PROBLEM.
   */
  private def assemble(ds: List[Declaration]) = {
    ds.foldLeft(List[Rule](), ctype, List[(Int,Position,Int)](), List[Condition](), Option.empty[PTYPE])((r, d) => d match {
      case Rules(rs) => (r._1 ::: rs, r._2, r._3, r._4, r._5)
      // A condition type set on Main overrides the file's value. It only takes effect when the
      // file has a CONDITIONTYPE declaration.
      case ConditionType(ct) => (r._1, (fromRef(Main.conditionType) match {
                                          case Some("oriented") => ORIENTED
                                          case Some("join") => JOIN
                                          case Some("semi-equational") => SEMI_EQUATIONAL
                                          // Any other override string aborts, even when the file's
                                          // own type is valid.
                                          case Some(s) => throw new RuntimeException(s"'${s}' is not a valid condition-type.")
                                          case None => ct
                                        }), r._3, r._4, r._5)
      case Overlaps(olps) => (r._1, r._2, r._3 ::: olps, r._4, r._5)
      case ConditionInput(cs) => (r._1, r._2, r._3, r._4 ::: cs, r._5)
      case ProblemType(pt) => (r._1, r._2, r._3, r._4, r._5.orElse(Some(pt)))
      case _ => r
    })
  }
  
  /**
   * Uses the current symbol table without resetting it, so only variables declared by the last
   * setVars or apply count as variables. New function symbols are added to the table.
   */
  def termOf(str: String) = {
    parseAll(term, str) match {
      case Success(term, _) => term
      case x: NoSuccess => throw new RuntimeException(x.msg)
    }
  }
  
  /**
   * The parse result is discarded, so malformed input raises nothing. Only the names read before
   * the failure stay declared.
   */
  def setVars(str: String): Unit = {
    symbols = new Symbols
    parseAll(vars, str)
  }

  /**
   * The third result is Some only for PROBLEM INFEASIBILITY. Using.resource closes the reader
   * after parsing.
   */
  def apply(file: String): (CTRS, List[(Int, Position, Int)], Option[List[Condition]]) = {
    symbols = new Symbols
    scala.util.Using.resource(new FileReader(file))(parseAll(spec, _)) match {
        case Success(resultSpec, _) =>
          val (rs, k, ids, cs, pt) = assemble(resultSpec)
          // k is UNCONDITIONAL only when no CONDITIONTYPE was read, so conditional rules then need
          // an explicit type.
          if (k == UNCONDITIONAL && !rs.forall(_.isUnconditional)) {
            System.err.println("This system is not unconditional. Please, specify a condition type like:");
            System.err.println("(CONDITIONTYPE ORIENTED | JOIN | SEMI-EQUATIONAL)");
            throw new RuntimeException()
          } else if (pt == Some(INFEASIBILITY)) {
            (CTRS(rs, k), ids, Some(cs))
          } else {
            (CTRS(rs, k), ids, None)
          }
        case x: NoSuccess => throw new RuntimeException(x.msg)
    }
  }

  /**
   * Set union merges the extra vars with the system's, so duplicates print once. No CONDITIONTYPE
   * line is written.
   */
  def apply(ctrs: CTRS, vars:Set[Symbol] = Set())(implicit b: ImplicitBuilder): String = {
    val varBuilder = (vars ++ ctrs.vars).mkStringBuilder("(VAR ", " ", ")\n")
    ctrs.rules.map(_.toString("==","|","->")).mkStringBuilder("(RULES\n  ", "\n  ", "\n)\n")(varBuilder).
    result()
  }

  /**
   * Writes two VAR sections, rules' then conditions'. Since the parser adds each VAR section to
   * the same table, both are declared on reading. The PROBLEM header makes apply(file) return the
   * conditions again.
   */
  def infProblem(ctrs: CTRS, cs: List[Condition])(implicit b: ImplicitBuilder): String = {
    val infProbBuilder = "(PROBLEM INFEASIBILITY)\n".toStringBuilder
    val condTypeBuilder = s"(CONDITIONTYPE ${ctrs.ctype})\n".toStringBuilder(infProbBuilder)
    val ctrsVarBuilder = ctrs.vars.mkStringBuilder("(VAR ", " ", ")\n")(condTypeBuilder)
    val ctrsBuilder = ctrs.rules.map(_.toString("==","|","->")).mkStringBuilder("(RULES\n  ", "\n  ", "\n)\n")(ctrsVarBuilder)
    val condsVarBuilder = cs.foldRight(Set[Symbol]())((x,y) => x.vars ++ y).
      mkStringBuilder("(VAR ", " ", ")\n")(ctrsBuilder)
    cs.map(_.toString("==")).mkStringBuilder("(CONDITION ", ", ", ")\n")(condsVarBuilder)
    .result
  }

  /**
   * With trs set, the CONDITIONTYPE line is left out and conditions use the type's relation
   * string. Otherwise conditional systems get the header and "==".
   */
  def apply(ctrs: CTRS, trs: Boolean, orm: Option[Map[Symbol,Set[Int]]])(implicit b: ImplicitBuilder): String = {
    val condBuilder = (if (!trs && !ctrs.isUnconditional) s"(CONDITIONTYPE ${ctrs.ctype})\n" else "").toStringBuilder
    val varBuilder = ctrs.vars.mkStringBuilder("(VAR ", " ", ")\n")(condBuilder)
    val stratBuilder = (
        if (orm.isDefined) {
          orm.get.map({
            // Positions are sorted ascending: f with Set(2, 1) prints "(f 1 2)", and an empty set
            // prints "(f)".
            case (f,ps) => if (!ps.isEmpty) ps.toList.sortWith((x,y) => x < y).mkString(s"(${f} ", " ", ")") else s"(${f})"
          }).mkString("(STRATEGY CONTEXTSENSITIVE\n  ", "\n  ", "\n)\n")
         } else "").toStringBuilder(varBuilder)
    val rel = if (trs) ctrs.ctype.toRelString else "=="
    ctrs.rules.map(_.toString(rel,"|","->")).mkStringBuilder("(RULES\n  ", "\n  ", "\n)\n")(stratBuilder)
    .result()
  }

  /**
   * VAR also covers the variables of the critical pairs, which follow the rules in a CCPS section.
   */
  def apply(ctrs: CTRS, ccps: List[CriticalPair])(implicit b: ImplicitBuilder): String = {
    val condBuilder = (if (!ctrs.isUnconditional) s"(CONDITIONTYPE ${ctrs.ctype})\n" else "").toStringBuilder
    val varBuilder =
      (ctrs.vars ++ ccps.flatMap(ccp => ccp.vars)).mkStringBuilder("(VAR ", " ", ")\n")(condBuilder)
    val rulesBuilder = ctrs.rules.map(_.toString("==","|","->")).mkStringBuilder("(RULES\n  ", "\n  ", "\n)\n")(varBuilder)
    ccps.map(_.toString("->","==","|")).mkStringBuilder("(CCPS\n  ", "\n  ", "\n)\n")(rulesBuilder)
    .result()
  }
  
  def apply(ctrs: CTRS, ids: List[(Int,List[Int],Int)], x: Boolean)(implicit b: ImplicitBuilder): String = {
    val condBuilder = (if (!ctrs.isUnconditional) s"(CONDITIONTYPE ${ctrs.ctype})\n" else "").toStringBuilder
    val varBuilder =
      ctrs.vars.mkStringBuilder("(VAR ", " ", ")\n")(condBuilder)
    val rulesBuilder = ctrs.rules.map(_.toString("==","|","->")).mkStringBuilder("(RULES\n  ", "\n  ", "\n)\n")(varBuilder)
    // A List[Int] position prints as "List(2, 1)", the format that overlap reads back.
    ids.map({ case (lid,pos,rid) => s"${lid}, ${pos.toString()}, ${rid}" }).mkStringBuilder("(OVERLAPS\n  ", "\n  ", "\n)\n")(rulesBuilder)
    .result()
  }

  /**
   * The RULES block ends with a blank line instead of ")", so lhs ->= rhs joins it as its last
   * rule and the final line closes it.
   */
  def apply(ctrs: CTRS, lhs: Term, rhs: Term)(implicit b: ImplicitBuilder): String = {
      val varBuilder = ctrs.vars.mkStringBuilder("(VAR ", " ", ")\n")
      val rulesBuilder = ctrs.rules.map(_.toString("==","|","->")).mkStringBuilder("(RULES\n  ", "\n  ", "\n\n")(varBuilder)
      s"  ${lhs} ->= ${rhs}\n)\n".toStringBuilder(rulesBuilder)
      .result()
  }
  /**
   * Both systems share one RULES block, split by a blank line; p's rules use the arrow string
   * "->t".
   */
  def apply(p: CTRS, r: CTRS)(implicit b: ImplicitBuilder): String = {
    val varBuilder = (p.vars ++ r.vars).mkStringBuilder("(VAR ", " ", ")\n")
    val pBuilder =
      p.rules.map(_.toString("==","|","->t")).mkStringBuilder("(RULES\n  ", "\n  ", "\n\n")(varBuilder)
    r.rules.map(_.toString("==","|","->")).mkStringBuilder("  ", "\n  ", "\n)\n")(pBuilder)
    .result()
  }
  
  /**
   * Fresh names come back in list order as true, false, eq, but are returned as (eq, true, false).
   * The two new rules eq(x, x) -> true and eq(s, u) -> false go in front of the existing rules.
   */
  private def addEq(ctrs: CTRS, s: Term, u: Term): (Symbol, Symbol, Symbol, CTRS) = {
    val List(t, f, e) = FunSymbols.fresh(ctrs.funs.keySet,List("true","false","eq"))
    val x = Var("x")
    (e,t,f,new CTRS(Rule(Fun(e, x, x),Fun(t)) ::
          Rule(Fun(e, s, u),Fun(f)) :: ctrs.rules,ctrs.ctype))
  }
  
  /**
   * The text is the plain printout of the extended system followed by a CONDITION section equating
   * the fresh true and false symbols.
   */
  def maedmax(ctrs0: CTRS, s:Term,t:Term): (Symbol, Symbol, Symbol, String) = {
   val (eq,tr,fa,ctrs1) = addEq(ctrs0,s,t)
   (eq,tr,fa,(TRS(ctrs1)(ImplicitBuilder.emptyImplicitBuilder)+("(VAR )" + //TODO fix empty var decl
              "(CONDITION " + tr.toString + " == " + fa.toString + ")\n")))
  }

  /**
   * An empty map gives the same output as the plain printer, with no STRATEGY section. No
   * CONDITIONTYPE line is written in either case.
   */
  def apply(ctrs: CTRS, rm: Map[Symbol,Set[Int]])(implicit b: ImplicitBuilder): String = {
    if (rm.isEmpty) TRS(ctrs)
    else {
      val varBuilder = ctrs.vars.mkStringBuilder("(VAR ", " ", ")\n")
      val stratBuilder = rm.map({ case (f,ps) => if (!ps.isEmpty) ps.toList.sortWith((x,y) => x < y).mkString(s"(${f} ", " ", ")") else s"(${f})" }).mkString("(STRATEGY CONTEXTSENSITIVE\n  ", "\n  ", "\n)\n").toStringBuilder(varBuilder)
      ctrs.rules.map(_.toString("==","|","->")).mkStringBuilder("(RULES\n  ", "\n  ", "\n)\n")(stratBuilder)
      .result()
    }
  }
  /**
   * These file variants write the same text as their string counterparts.
   */
  def apply(ctrs: CTRS, trs: Boolean, orm: Option[Map[Symbol,Set[Int]]], filename: String): Unit = writeFile(filename, TRS(ctrs, trs, orm))
  def apply(ctrs: CTRS, ccps: List[CriticalPair], filename: String): Unit = writeFile(filename, TRS(ctrs, ccps))
  def apply(ctrs: CTRS, ids: List[(Int,List[Int],Int)], x: Boolean, filename: String): Unit = writeFile(filename, TRS(ctrs, ids, x))
  /**
   * Streams straight to the writer. Conditions use the type's relation string and no CONDITIONTYPE
   * line is written. An empty var set gives "(VAR)".
   */
  def apply(ctrs: CTRS, filename: String): Unit = writeFile(filename) { out =>
        out.write("(VAR")
        ctrs.vars.foreach(x => out.write(" " + x))
        out.write(")\n")
        out.write("(RULES\n  ")
        val ri = ctrs.rules.iterator
        while (ri.hasNext) {
          val r = ri.next()
          out.write(r.lhs.toString)
          out.write(" -> ")
          out.write(r.rhs.toString)
          val ci = r.conds.iterator
          // The " | " separator is written only when the rule has conditions.
          if (ci.hasNext) out.write(" | ")
          while (ci.hasNext) {
            val c = ci.next
            out.write(c.lhs.toString)
            out.write(" " + ctrs.ctype.toRelString + " ")
            out.write(c.rhs.toString)
            if (ci.hasNext) out.write(", ")
          }
          out.write("\n")
          // Indentation is written only before a following rule, so two rules give "(RULES\n  a ->
          // b\n  c -> d\n)\n".
          if (ri.hasNext) out.write("  ")
        }
        out.write(")\n")
  }
}
