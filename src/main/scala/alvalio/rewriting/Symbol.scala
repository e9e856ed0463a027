package alvalio.rewriting

import alvalio.rewriting.term.Substitution

trait Symbol extends Ordered[Symbol]:
  override def equals (o: Any): Boolean

  /**
   * Falls back to comparing the printed forms. IntSymbol and TupleSymbol refine this.
   */
  def compare (s: Symbol): Int = this.toString.compare(s.toString)

  def get: Any

  def toList: List[Symbol] = this match
    // Only one level is flattened, so nested tuples stay single elements.
    case t: TupleSymbol => t.get
    case _ => List(this)

  def toSet: Set[Symbol] = this.toList.toSet
end Symbol

object Symbol:
  /** Lets a name be given where a Symbol is expected, e.g. Var("x") or Fun("f", ts). */
  implicit def fromString(str: String): Symbol = new StringSymbol (str)
  def apply(i: BigInt): Symbol = new IntSymbol (i)
  def apply(str: String): Symbol = new StringSymbol (str)
  def apply (s: Symbol, ts: List[term.Term]): Symbol = new TermListSymbol (s,ts)
  def apply (s: Symbol, r: conditional.Rule): Symbol = new RuleSymbol (s,r)
  def apply (s: Symbol, r: conditional.Rule, i: Int): Symbol = new RuleNumSymbol (s,r,i)

  def apply (ts: List[Symbol]): Symbol = new TupleSymbol (ts)
  def apply (s: Symbol, t: Symbol): TupleSymbol = new TupleSymbol (List(s,t))
end Symbol

object VarSymbols:
  /**
   * The list refers to itself and yields 1, 2, 3, ... on demand, so take(n) always finds n unused
   * names.
   */
  private lazy val nats: LazyList[BigInt] = BigInt(1) #:: nats.map(_ + 1)
  private lazy val vars: LazyList[Symbol] = nats.map(n => Symbol(s"$$$n"))

  /**
   * Returns n fresh variable symbols not contained in given set.
   */
  def fresh (old: Set[Symbol], n: Int): Set[Symbol] =
    (Symbol("x") #:: Symbol("y") #:: Symbol("z") #:: Symbol("x'") #:: Symbol("y'") #:: Symbol("z'") #:: vars).filterNot(old.contains).take(n).toSet

  /**
    * Returns a set of variables of same size as given set not containing any of the variables of given set.
    */
  def fresh (old: Set[Symbol]): Set[Symbol] = fresh(old,old.size)

  /**
    * Given a set of variables and another set to avoid, compute a renaming
    * replacing all variables x in from by a new variable x' such that x' is
    * not an element of dontUse.
    */

  def freshRenaming (from: Set[Symbol], dontUse: Set[Symbol]): Substitution =
    val fvars = fresh(from ++ dontUse, from.size)
    // Both sides are sorted before zipping, which gives the same pairing on every run. For
    // example, {b, a} with fresh {x, y} maps a to x and b to y. The targets avoid from and
    // dontUse, so no variable is mapped onto a source.
    val map = Map(from.toSeq.sortWith (_ < _) zip fvars.map (term.Var(_)).toSeq.sortWith (_ < _) : _*)
    term.Substitution(map)
end VarSymbols

object FunSymbols:
  private lazy val nats: LazyList[BigInt] = BigInt(1) #:: nats.map(_ + 1)
  private lazy val funs: LazyList[Symbol] = nats.map(n => Symbol(s"?$n"))

  /**
   * Returns n fresh function symbols not contained in given set.
   */
  def fresh (old: Set[Symbol], n: Int): Set[Symbol] =
    funs.filterNot(old.contains).take(n).toSet

  /**
   * Returns a set of function symbols of same size as given set not containing any of the symbols of given set.
   */
  def fresh (old: Set[Symbol]): Set[Symbol] = fresh(old,old.size)

  /**
    * Returns a list of freshly chosen symbols, where elements are taken from the given list of strings,
    * if possible, otherwise a fresh symbol is chosen.
    */
  def fresh (fs: Set[Symbol], ss: List[String]): List[Symbol] =
    type Track = (Set[Symbol], List[Symbol])
    val init: Track = (fs, List[Symbol]())
    def update (tr: Track, str: String): Track = tr match
      case (fs,ss) =>
        // When the requested name is taken, a fresh ?n symbol is used instead, and every choice
        // joins the set, so later names never repeat an earlier pick. For example, fs = {f} and ss
        // = [f, g] give [?1, g].
        val s: Symbol = if fs.contains(str) then fresh(fs, 1).head else str
        (fs + s, s :: ss)
    val (_, ss1) = ss.foldLeft (init) (update)
    // Results are prepended during the fold, so reversing restores the order of ss.
    ss1.reverse
end FunSymbols

object StateSymbols:
  private lazy val nats: LazyList[BigInt] = BigInt(1) #:: nats.map(_ + 1)
  private lazy val states: LazyList[Symbol] = nats.map(n => Symbol(n))

  def fresh (old: Set[Symbol], n: Int): Set[Symbol] =
    states.filterNot(old.contains).take(n).toSet

  def fresh (old: Set[Symbol]): Set[Symbol] = fresh(old,old.size)

  def fresh (n: Int): Set[Symbol] = fresh(Set(),n)
end StateSymbols

object TypeSymbols:
  private lazy val nats: LazyList[BigInt] = BigInt(1) #:: nats.map(_ + 1)
  private lazy val vars: LazyList[Symbol] = nats.map(n => Symbol(s"_$n"))

  def fresh (old: Set[Symbol], n: Int): Set[Symbol] =
    ('A' to 'Z').toList.map(_.toString).foldRight (vars)(_ #:: _).filterNot(old.contains).take(n).toSet

  def fresh (old: Set[Symbol]): Set[Symbol] = fresh(old,old.size)
end TypeSymbols

class StringSymbol (str: String) extends Symbol:
  override def equals (o: Any): Boolean = o match
    case s:StringSymbol => str == s.toString
    case s:String => str == s
    case _ => false

  override def hashCode(): Int = 43 * str.hashCode

  override def toString(): String = str

  def get: String = str
end StringSymbol

class IntSymbol (val i: BigInt) extends Symbol:
  override def equals (o: Any): Boolean = o match
    case s: IntSymbol => i == s.i
    case _ => false

  /**
   * Integers are compared numerically, so 2 < 10, whereas the string order would put "10" before
   * "2".
   */
  override def compare (s: Symbol): Int = s match
    case s: IntSymbol => this.i.compare(s.i)
    case _ => this.toString.compare(s.toString)

  override def hashCode(): Int = 47 * i.hashCode

  override def toString(): String = i.toString

  def get: BigInt = i
end IntSymbol

class TupleSymbol (val ts: List[Symbol]) extends Symbol:
  override def equals (o: Any): Boolean = o match
    case s:TupleSymbol =>
      s.ts.size == ts.size && s.ts.zip(ts).forall {_ == _}
    case _ => false

  private def lex (ss: List[Symbol], ts: List[Symbol]): Int =
    // A shorter tuple always orders before a longer one, whatever its elements are.
    if ss.size < ts.size then return -1
    if ss.size > ts.size then return 1
    if ss.isEmpty then return 0
    val c: Int = ss.head.compare(ts.head)
    if c != 0 then c else lex(ss.tail,ts.tail)

  override def compare (s: Symbol): Int = s match
    case s2: TupleSymbol => lex(this.ts, s2.ts)
    case _ => this.toString.compare(s.toString)

  override def hashCode(): Int = 53 * ts.hashCode

  override def toString(): String = ts.mkString("(", ",", ")")

  def get: List[Symbol] = ts
end TupleSymbol

class TermListSymbol (val s: Symbol, val ts: List[term.Term]) extends Symbol :
  override def equals(o: Any): Boolean = o match
    case s2: TermListSymbol =>
      // Terms only need to be variants of each other, so tuples that differ just by renaming
      // variables are equal.
      s == s2.s && ts.size == s2.ts.size && ts.zip(s2.ts).forall { (t,u) => t.isVariantOf(u) }
    case _ => false

  // Variants share their function symbols at the same places, so only those enter the hash.
  override def hashCode(): Int = 59 * s.hashCode + ts.map(_.funPositions.map(_._2.root)).hashCode

  override def toString(): String = s.toString + ts.mkString("[", ",", "]")

  def get: (Symbol, List[term.Term]) = (s,ts)
end TermListSymbol

class RuleSymbol(val s: Symbol, val r: conditional.Rule) extends Symbol:

  import alvalio.rewriting.conditional.Rule

  override def equals(o: Any): Boolean = o match
    case s2: RuleSymbol => s == s2.s && r == s2.r
    case _ => false

  override def hashCode(): Int = 61 * s.hashCode + r.hashCode

  override def toString(): String = s.toString + s"[$r]"

  def get: (Symbol,Rule) = (s,r)
end RuleSymbol

class RuleNumSymbol(val s: Symbol, val r: conditional.Rule, val i: Int) extends Symbol:

  import alvalio.rewriting.conditional.Rule

  override def equals(o: Any): Boolean = o match
    case s2: RuleNumSymbol => s == s2.s && r == s2.r && i == s2.i
    case _ => false

  override def hashCode(): Int = 67 * s.hashCode + r.hashCode + i

  override def toString(): String = s.toString + s"[$r,$i]"

  def get: (Symbol,Rule,Int) = (s,r,i)
end RuleNumSymbol
