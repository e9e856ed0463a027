/*
 * Command-line driver that applies one chosen transformation to each ctrs file in a directory and
 * prints each result. The object body registers flags whose callbacks fill the refs trans, xml and
 * trs. main then parses arguments through Flags.execute, so those registrations must already be in
 * place. Each file is loaded, transformed via the Transformations map, converted with
 * Transformed2CTRS and written by the XML or TRS translator, with a strategy attached for some
 * transformations.
 */
package alvalio

import alvalio.util._
import alvalio.transformation._
import alvalio.rewriting.term.parser.{
  TRS => TRSTranslate,
  XML => XMLTranslate,
  _
}

/**
 * The main class for all transformations of the confluence competition.
 */
object Transformer {
  // The closure reads _logger only when the flag fires during Flags.execute, and by then the later
  // field is initialized.
  Flags.Unit("--trace", "Enables trace output.", () => _logger.setLevel(ch.qos.logback.classic.Level.TRACE))
  Flags.Unit("--debug", "Enables debug output.", () => _logger.setLevel(ch.qos.logback.classic.Level.DEBUG))
  /**
   * Defaults to "id" when -t is not given.
   */
  private val trans: Ref[String] = Ref("id")
  Flags.String("-t", "<transformation>",
    s"The <transformation> that should be performed. The options are ${Transformations.transformations.keySet.toList.sortWith(_ < _).mkString("'", "', '", "'")}.",
    s => Flags.set(trans)(s))
  Flags.Unit("-h", "Print this help.", () => Flags.usage)
  Flags.Unit("-v", "Print version information.", () => { println(Main.version); sys.exit(0) })
  Flags.Unit("--transformations", "List all transformations the tool provides.",
    () => { Transformations.transformations.toList.sortWith((x, y) => x._1 < y._1).foreach({ case (k, t) => println(f"\t$k%-10s${t.description}") }); sys.exit(0) })
  private val xml = Ref(false)
  Flags.Unit("--xml", "Output in XML-format.", () => Flags.set(xml))
  private val trs = Ref(false)
  Flags.Unit("--trs", "No CONDITIONTYPE and '->' instead of '==' for CTRSs in TRS-format.", () => Flags.set(trs))
  private val _logger = org.slf4j.LoggerFactory.getLogger("ROOT").asInstanceOf[ch.qos.logback.classic.Logger]
  private val usageHeader = "transformer <directory>\n" +
    "You have to specify a directory containing ctrs files."
  def main(a: Array[String]): Unit = {
    val args = Flags.execute(usageHeader)(a)
    if (!args.isEmpty) {
      val files = io.ls(args(0), ctrsFiles)
      for (file <- files) yield {
        val name = file.getName

        val ctrs =
          try {
            Transformations.transformations(trans)(load(file.toString))
          } catch {
            // An unknown -t name makes the map lookup throw, and any other failure prints its
            // stack trace; both exit with status 1.
            case _: NoSuchElementException =>
              System.err.println("Unknown transformation '" + trans.value + "'")
              sys.exit(1)
            case s: Throwable =>
              s.getStackTrace.foreach(System.err.println(_))
              sys.exit(1)
          }
        // Only these four transformations carry a strategy into the output, and every other name
        // yields None.
        val strat: Option[alvalio.rewriting.conditional.Strategy] = trans.value match {
          case "xi" => Some(Xi.mu)
          case "xi2" => Some(Xi2.mu)
          case "xi2var" => Some(Xi2Var.mu)
          case "ucs" => Some(Ucs.mu)
          case _ => None
        }
        if (xml)
          // Every "trs" in the name is replaced, so "a.trs" becomes "a.xml".
          XMLTranslate(Transformed2CTRS(ctrs), strat, name.replaceAll("trs", "xml"))
        else
          TRSTranslate(Transformed2CTRS(ctrs), trs, strat, name)
      }
    } else
      Flags.execute(usageHeader)(Array("-h"))
  }
}
