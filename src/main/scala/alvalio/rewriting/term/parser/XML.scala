package alvalio
package rewriting
package term
package parser

import conditional.{CTRS, Strategy}

/**
 * The system in the XML problem format of the termination and confluence competitions.
 */
object XML {
  def apply(t: Term): scala.xml.Elem = t match {
    case Var(x) => <var>{x.toString}</var>
    case Fun(f, ts) => <funapp><name>{f.toString}</name>{ts.map(u => <arg>{apply(u)}</arg>)}</funapp>
  }

  def apply(ctrs: CTRS, strategy: Option[Strategy] = None): scala.xml.Node =
    <problem type="confluence">
      <trs>
        <rules>{ctrs.rules.map(r =>
          <rule><lhs>{apply(r.lhs)}</lhs><rhs>{apply(r.rhs)}</rhs>{
            if (r.conds.isEmpty) Nil
            else <conditions>{r.conds.map(c => <condition><lhs>{apply(c.lhs)}</lhs><rhs>{apply(c.rhs)}</rhs></condition>)}</conditions>
          }</rule>)}</rules>
        <signature>{ctrs.funs.toList.sortBy(_._1).map { case (f, n) =>
          <funcsym><name>{f.toString}</name><arity>{n}</arity>{strategy.toList.map(rm =>
            <replacementMap>{rm.getOrElse(f, Set()).toList.sorted.map(i => <entry>{i}</entry>)}</replacementMap>)}</funcsym> }}</signature>
        {if (ctrs.isUnconditional) Nil else <conditiontype>{ctrs.ctype.toString}</conditiontype>}
      </trs>
      {strategy.toList.map(_ => <strategy>CONTEXTSENSITIVE</strategy>)}
    </problem>

  /** Writes the system with its replacement map, if any, to the file. */
  def apply(ctrs: CTRS, strategy: Option[Strategy], filename: String): Unit =
    scala.xml.XML.save(filename, apply(ctrs, strategy), "UTF-8", xmlDecl = true)
}
