/*
 * Flags registered at object initialization are parsed by main, whose first leftover argument
 * names the directory; its ctrs files are loaded in name order, filtered, and printed by name.
 */
package alvalio

import alvalio.rewriting.conditional.CriticalPair
import alvalio.rewriting.conditional.CTYPE.ORIENTED
import alvalio.rewriting.term.parser._
import alvalio.util.Flags
import alvalio.util.io._
import org.slf4j.LoggerFactory

/** JNCS.scala
  *
  * Prints the names of the ctrs files in a directory whose system is oriented and has a critical pair
  * with conditions whose left-hand sides repeat.
  */
object JNCS {
  private val _logger = LoggerFactory.getLogger("ROOT").asInstanceOf[ch.qos.logback.classic.Logger]
  private val usageHeader = "./alvalio <directory>\n" + "You have to specify a directory containing ctrs files."

  // Registering in the object body means these flags exist before main's Flags.execute call parses
  // them.
  Flags.Unit("--trace", "Enables trace output.") { _logger.setLevel(ch.qos.logback.classic.Level.TRACE) }
  Flags.Unit("--debug", "Enables debug output.") { _logger.setLevel(ch.qos.logback.classic.Level.DEBUG) }
  Flags.Unit("-h", "Print this help.") { Flags.usage }
  Flags.Unit("-v", "Print version information.") {println(Main.version); sys.exit(0)}

  def main(a: Array[String]): Unit = {
    val args = Flags.execute(usageHeader, a)
    if (args.nonEmpty) {
      ls(args(0), ctrsFiles).sortBy(_.getName).map(file => (file.getName, load(file.toString)))
        .filter { case (name, ctrs) => {
          // Pairs with identical sides or with no conditions at all are discarded before the
          // repetition test.
          val ccps = ctrs.criticalPairs.filter { case cp @ CriticalPair(s,t,lcs,rcs) => (s != t && (lcs ++ rcs).nonEmpty) }
          (ctrs.ctype == ORIENTED && ccps.exists { case cp @ CriticalPair(s,t,lcs,rcs) =>
            val clhss = (lcs ++ rcs).map(_.lhs)
            // Duplicates are found by size: condition left-hand sides x, x, y give 3 against 2
            // distinct, so the system is kept.
            clhss.size != clhss.distinct.size
          })
        }}.foreach { case (name,ctrs) =>
          println(name)
        }
    }
    else Flags.execute(usageHeader, a)
  }
}
