package alvalio
package rewriting
package term

/**
 * First-order terms over Symbols: variables and function applications.
 */
sealed abstract class Term extends Ordered[Term] {
  def root: Symbol
  def vars: Set[Symbol]

  /** Applies the substitution to every variable of this term. */
  def apply(s: Substitution): Term

  def compare(t: Term): Int = toString.compare(t.toString)

  /** The matcher of pattern p onto this term, if any: p(s) == this. */
  def matchWithList(p: Term): List[Substitution] =
    Term.matching(List((p, this)), Map()).map(Substitution(_)).toList

  /** The most general unifier of this term and t, if any. */
  def unifyWithList(t: Term): List[Substitution] =
    Term.unify(List((this, t)), Map()).map(Substitution(_)).toList

  /** Both terms are instances of each other, so they are equal up to renaming. */
  def isVariantOf(t: Term): Boolean = matchWithList(t).nonEmpty && t.matchWithList(this).nonEmpty

  /** The non-variable positions of this term with their subterms, the root first. */
  def funPositions: List[(Position, Term)] = this match {
    case Var(_) => Nil
    case Fun(_, ts) => (Position.epsilon, this) :: (for {
      (t, i) <- ts.zipWithIndex
      (p, u) <- t.funPositions
    } yield ((i + 1) <:: p, u))
  }

  /** This term with the subterm at p replaced by u. */
  def replace(p: Position, u: Term): Term = (this, p.ps.toList) match {
    case (_, Nil) => u
    case (Fun(f, ts), i :: q) => Fun(f, ts.updated(i - 1, ts(i - 1).replace(Position(q*), u)))
    case _ => this
  }
}

case class Var(x: Symbol) extends Term {
  def root: Symbol = x
  def vars: Set[Symbol] = Set(x)
  def apply(s: Substitution): Term = s.map.getOrElse(x, this)
  override def toString: String = x.toString
}

case class Fun(f: Symbol, ts: List[Term]) extends Term {
  def root: Symbol = f
  lazy val vars: Set[Symbol] = ts.foldLeft(Set[Symbol]())(_ ++ _.vars)
  def apply(s: Substitution): Term = Fun(f, ts.map(_(s)))
  override def toString: String = if (ts.isEmpty) f.toString else ts.mkString(s"$f(", ",", ")")
}

object Fun {
  def apply(f: Symbol): Fun = Fun(f, Nil)
  def apply(f: Symbol, t: Term, ts: Term*): Fun = Fun(f, t :: ts.toList)
}

object Term {
  private type M = Map[Symbol, Term]

  private def matching(ps: List[(Term, Term)], s: M): Option[M] = ps match {
    case Nil => Some(s)
    case (Var(x), t) :: rest => s.get(x) match {
      case None => matching(rest, s + (x -> t))
      case Some(u) => if (u == t) matching(rest, s) else None
    }
    case (Fun(f, ps1), Fun(g, ts)) :: rest if f == g && ps1.size == ts.size => matching(ps1.zip(ts) ::: rest, s)
    case _ => None
  }

  /** Syntactic unification with occurs check; the result is idempotent. */
  private def unify(es: List[(Term, Term)], s: M): Option[M] = es match {
    case Nil => Some(s)
    case (t, u) :: rest if t == u => unify(rest, s)
    case (Var(x), t) :: rest => bind(x, t, rest, s)
    case (t, Var(x)) :: rest => bind(x, t, rest, s)
    case (Fun(f, ts), Fun(g, us)) :: rest if f == g && ts.size == us.size => unify(ts.zip(us) ::: rest, s)
    case _ => None
  }

  private def bind(x: Symbol, t: Term, rest: List[(Term, Term)], s: M): Option[M] =
    if (t.vars.contains(x)) None
    else {
      val b = Substitution(Map(x -> t))
      unify(rest.map { case (l, r) => (l(b), r(b)) }, s.map { case (y, u) => (y, u(b)) } + (x -> t))
    }
}

/**
 * A position: the path of argument indices (from 1) from the root, printed "1.2"; the root is "e".
 */
case class Position(ps: Int*) {
  def <::(n: Int): Position = Position(n +: ps*)
  override def toString: String = if (ps.isEmpty) "e" else ps.mkString(".")
}

object Position {
  val epsilon: Position = Position()
}

case class Substitution(map: Map[Symbol, Term]) {
  def ++(s: Substitution): Substitution = Substitution(map ++ s.map)
  /** The composition: t(this(s)) == t(this)(s). */
  def apply(s: Substitution): Substitution = Substitution(s.map ++ map.map { case (x, t) => (x, t(s)) })
  override def toString: String = map.map { case (x, t) => s"$x -> $t" }.mkString("{", ", ", "}")
}

object Substitution {
  val empty: Substitution = Substitution(Map())
}

/**
 * The one-hole contexts of an argument list: for each argument its index (from 0), the function that
 * puts a term in its place, and the argument itself.
 */
extension (ts: List[Term])
  def listContexts: List[(Int, Term => List[Term], Term)] =
    ts.zipWithIndex.map { case (t, i) => (i, (u: Term) => ts.updated(i, u), t) }
