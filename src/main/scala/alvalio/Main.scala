/*
 * Command-line entry point that loads one conditional rewrite system from a file and, depending on
 * the selected mode, checks confluence or quasi-decreasingness, lists properties or critical
 * pairs, runs a strategy, emits XML, or prints a transformation. Option handlers registered in the
 * object body fill a set of Ref cells and the shared `state` before `parse` reads them. `main`
 * first takes a numeric last argument as the timeout and starts a watchdog, then `parse` applies
 * the flags, reads alvalio.ini into `tools`, dispatches on `mode` and ends the process with
 * `sys.exit`. Text, html and csv output all go through the small print helpers, which switch on
 * `outputFormat`.
 */
package alvalio

import transformation._
import rewriting.term.parser._
import checks._
import util._
import properties.Properties
import java.io.FileNotFoundException
import java.util.concurrent._

/**
 * The body runs once, on first access to Main, so every Flags registration below is in place
 * before `main` calls `Flags.execute`.
 */
object Main extends com.typesafe.scalalogging.LazyLogging {

  import scala.concurrent.ExecutionContext.Implicits.global
  import scala.concurrent._

  /**
   * Root logback logger, cast to the logback class so that the --error, --trace and --debug
   * handlers can call setLevel on it.
   */
  private val _logger = org.slf4j.LoggerFactory.getLogger("ROOT").asInstanceOf[ch.qos.logback.classic.Logger]
  /**
   * Number of overlaps found infeasible by the csv critical-pair workers; it is only written
   * inside `Main.synchronized`, and the csv timeout output prints it in cps mode.
   */
  private var inf = 0

  /**
   * Selects the branch in `parse`. Any value that is not one of the named modes is taken as a
   * transformation name, which is how "-t" works.
   */
  private val mode = Ref("conf")
  private val prop = Ref("default")
  private val strat = Ref("maybe")
  private val dontPrintProof = Ref(false)
  private val dontPrintAnswer = Ref(false)
  private val dontPrintSystem = Ref(false)
  private val outputFormat = Ref("txt")
  private val cert = Ref(false)
  private val inline = Ref(true)
  /**
   * Seconds until the watchdog in `main` fires. `main` replaces it when the last argument parses
   * as a Long, and `strategy` appends it to the certificate command line.
   */
  var timeout = Ref(60L)
  var conditionType = Ref(Option.empty[String])

  var confluenceChecks: Option[checks.Checks.Check[rewriting.conditional.CTRS]] = None
  var infeasibilityChecks: Option[checks.Checks.Check[(rewriting.conditional.Overlap, rewriting.conditional.CTRS)]] = None
  var qdChecks: Option[checks.Checks.Check[rewriting.conditional.CTRS]] = None
  /**
   * Shared check configuration. The --conf, --inf, --ter, --cert and --no-inlining handlers
   * replace it with updated copies, and the checks and each `Worker` read it.
   */
  var state: State = State.default

  def parse(str: String): (String, (String, Seq[String])) = {
    // Only the text between the first and second '=' is scanned for the command. A line without
    // '=' throws NoSuchElementException at tail.head, and so does a value with no tokens at
    // tokens.head.
    val parts = str.split("=")
    // Tokens are a single-quoted span, a double-quoted span or a run of non-space characters. The
    // quoted alternatives are greedy, so two quoted groups on one line match as one token from the
    // first quote to the last.
    val tokens = "('.*')|(\".*\")|([^\\s]+)".r.findAllIn(parts.tail.head).toList.map({ str =>
      // Surrounding quotes are removed only when both ends use the same kind of quote. For
      // example, `csi -s 'AUTO[30]' -ext trs -` gives csi, -s, AUTO[30], -ext, trs, -.
      if (str.startsWith("\"") && str.endsWith("\"") || str.startsWith("'") && str.endsWith("'"))
        str.tail.init
      else
        str
    })
    (parts.head, (tokens.head, tokens.tail))
  }

  /**
   * Default external tool commands. Entries from alvalio.ini replace these by key.
   */
  val tools = scala.collection.mutable.Map(
      parse("confluence_checker=csi -s 'AUTO[30]' -ext trs -"),
      parse("termination_checker=ttt2 -s 'COMP[30]' -ext trs -"),
      parse("non_joinability_checker=csi -s '(nonconfluence -nonjoinability -steps 0 -tree)[30]' -C RT -ext trs -"),
      parse("confluence_certifier=csi -ext trs -cpf -s 'CERT_ALL[30]' -"),
      parse("termination_certifier=ttt2 -ext trs -cpf -s 'COMPCERT[30]' -"),
      parse("non_joinability_certifier=csi -ext trs -cpf -s '(nonconfluence -nonjoinability -steps 0 -tree -cert)[30]' -C RT -"),
      parse("waldmeister=waldmeister")
    )

  var isabelle: Option[Isabelle2013] = None

  /**
   * Reads alvalio.ini from the working directory, if present. Each line must be in parse's
   * key=command form, so a blank line throws.
   */
  def ini() : Unit = {
    // The file is looked up relative to the process working directory, and the canonical path is
    // only used in log messages.
    val iniFileName = "alvalio.ini"
    val iniFile = new java.io.File(iniFileName)
    def getCurrentDirectory = new java.io.File( "." ).getCanonicalPath
    logger.debug(s"searching for init file '$getCurrentDirectory/$iniFileName'")
    if (!iniFile.exists) {
      logger.debug(s"could not find init file '$iniFileName'")
    } else { 
      val source = scala.io.Source.fromFile(iniFile)
      // All lines are read before the file is closed, and the finally also closes it when reading
      // fails, so a later parse error leaves no open handle.
      val lines = try source.getLines.toList finally source.close()
      // Each line is split by `parse` into key, command and argument list. A key already in
      // `tools` is overwritten, and an unknown key is added.
      for ((tool, (cmd, args)) <- 
          lines.map(parse(_))){
        tools(tool) = (cmd, args)
      }
      logger.debug(s"loaded init file '$getCurrentDirectory/$iniFileName'")
    }
  }
  
  /**
   * Appended to nowhere in this object. Both lists start empty.
   */
  var successList = List[List[(Int,Int)]]();
  var strSuccessList = List[String]()

  def outputLine(str: String) =
    // In html mode each line gets a trailing `<br/>`, so consecutive calls still render as
    // separate lines.
    if (outputFormat.value == "html") printf("%s%s%n", str, "<br/>")
    else printf("%s%n", str)

  def startTable(c: String) = println("<table class=\"" + c + "\">")

  def startTable() = println("<table>")

  def endTable = println("</table>")

  def printProp(prop: java.lang.String, b: Boolean): Unit = {
    // The word is used both as the CSS class and as the cell text, so a stylesheet can colour yes
    // and no cells.
    val bs = if (b) "yes" else "no"
    if (outputFormat.value == "html")
      printf("<tr><td class=\"prop\">%s</td><td class=\"%s\">%s</td></tr>%n", prop, bs, bs)
    else
      printf("  %-30s   %5s  %n", prop, bs)
  }

  def printProp(prop: java.lang.String, o: Option[Boolean]): Unit = {
    // Some(true) prints yes, Some(false) prints no, and None prints maybe.
    val bs = if (o.isDefined && o.get) "yes" else if (o.isDefined && !o.get) "no" else "maybe"
    if (outputFormat.value == "html")
      printf("<tr><td class=\"prop\">%s</td><td class=\"%s\">%s</td></tr>%n", prop, bs, bs)
    else
      printf("  %-30s   %5s  %n", prop, bs)
  }

  def printCSVProp(b: Boolean, suffix: java.lang.String) = {
    // Only the value and its separator are printed. The last column passes "" as suffix, so a csv
    // row has no trailing comma and no newline.
    if (b) print("YES") else print("NO"); print(suffix)
  }
  def printCSVProp(o: Option[Boolean], suffix: java.lang.String) = {
    if (o.isDefined && o.get) print("YES") else if (o.isDefined && !o.get) print("NO") else print("MAYBE"); print(suffix)
  }
  /**
   * Printed by -v and embedded in every CPF certificate.
   */
  val version = "alvalio 1.4.0.0"
  private val usageHeader =
    """./alvalio [options] file [timeout]
options:"""

  def parse(a: Array[java.lang.String]): Unit = {
    // The options are handled here, and their handlers set the Refs and `state`. The arguments
    // that remain are returned, and the first of them is the input file.
    val args = Flags.execute(usageHeader, a)

    // The ini file is read after the flags, so the tool commands it defines win over the defaults
    // in `tools`.
    ini()

    // Without a file argument, the usage text is printed by running the -h handler.
    if (args.isEmpty) {
      Flags.execute(usageHeader, Array("-h"))
    } else {
      try {
        val file = args(0)
        logger.debug(s"loaded file: $file")
        val ctrs = load(file)
        logger.debug(s"system variables: ${ctrs.vars}")
        logger.debug(s"parsed input system:\n$ctrs")
        logger.debug(s"mode: ${mode.value}")
        // Every branch except "xml" falls through to the `sys.exit(0)` after the match, so nothing
        // after `parse` in `main` runs on a normal finish.
        mode.value match {
          case "conf" =>
            val (answer, ps) = CTRSChecks.confluence(ctrs, state)
            if (!dontPrintAnswer) {
              val r = answer.toShortString
              if (outputFormat.value == "html")
                // The short answer in lower case becomes the div class, so "YES" is written as
                // `<div class="yes">YES</div>`.
                printf("<div class=\"%s\">%s</div>%n", r.toLowerCase, r)
              else
                printf("%s%n", r)
            }

            if (!dontPrintSystem) {
              outputLine("")
              val p = "Problem:"
              if (outputFormat.value == "html") {
                printf("<h3>%s</h3>", p)
                print(ctrs.toHTMLString)
              } else {
                printf("%s%n", p)
                ctrs.rules.foreach(r => outputLine(r.toString))
              }
            }

            if (!dontPrintProof)
              // With --cert, a Yes or No answer is printed as a pretty-printed CPF XML certificate
              // whose strategy is the rebuilt command line of the raw arguments. A Maybe answer
              // has no certificate, so only its messages are printed.
              if (cert) {
                val printer = new scala.xml.PrettyPrinter(80, 1)
                answer match {
                  case Yes(ps) =>
                    val problem = CPF.certificate(ctrs, version, strategy(a, timeout.value), ps)
                    println("<?xml version=\"1.0\"?><?xml-stylesheet type=\"text/xsl\" href=\"cpfHTML.xsl\"?>")
                    println(printer.format(problem))
                  case Maybe(ms) =>
                    ms.foreach(println(_))
                  case No(ps) =>
                    val problem = CPF.certificate(ctrs, version, strategy(a, timeout.value), ps)
                    println("<?xml version=\"1.0\"?><?xml-stylesheet type=\"text/xsl\" href=\"cpfHTML.xsl\"?>")
                    println(printer.format(problem))
                }
              } else {
                outputLine("")
                val p = "Proof:"
                if (outputFormat.value == "html") {
                  printf("<h3>%s</h3>%n", p)
                  answer match {
                    // In html, a Maybe answer shows its messages, and every other answer shows its
                    // text proofs.
                    case Maybe(ms) =>
                      ms.foreach(m => outputLine(m))
                    case _ =>
                      answer.proofs("text").foreach(p => outputLine(p.text))
                  }
                } else {
                  printf("%s%n", p)
                  answer match {
                    // In text mode, a Maybe answer prints its messages and sends its proofs only
                    // to the debug log. Other answers do the reverse.
                    case maybe: Maybe =>
                      maybe.ms.foreach(m => outputLine(m))
                      logger.debug(s"proofs\n${maybe.ps("text").map(_.text).mkString("\n")}")
                    case _ =>
                      answer.proofs("text").foreach(p => outputLine(p.text))
                      logger.debug(s"messages\n${answer.messages.mkString("\n")}")
                  }
                }
                outputLine("")
              }
          case "qdec" =>
            // Same output layout as confluence mode, but without a certificate branch. The html
            // and text proof sections differ only in the heading markup.
            val (answer2, ps2) = CTRSChecks.quasiDecreasingness(ctrs, state)

            if (!dontPrintAnswer) {
              val r = answer2.toShortString
              if (outputFormat.value == "html")
                printf("<div class=\"%s\">%s</div>%n", r.toLowerCase, r)
              else
                printf("%s%n", r)
            }

            if (!dontPrintSystem) {
              outputLine("")
              val p = "Problem:"
              if (outputFormat.value == "html") {
                printf("<h3>%s</h3>", p)
                print(ctrs.toHTMLString)
              } else {
                printf("%s%n", p)
                ctrs.rules.foreach(r => outputLine(r.toString))
              }
            }

            if (!dontPrintProof) {
              outputLine("")
              val p = "Proof:"
              if (outputFormat.value == "html") {
                printf("<h3>%s</h3>%n", p)
                answer2 match {
                  case Maybe(ms) =>
                    ms.foreach(m => outputLine(m))
                  case _ =>
                    answer2.proofs("text").foreach(p => outputLine(p.text))
                }
              } else {
                printf("%s%n", p)
                answer2 match {
                  case Maybe(ms) =>
                    ms.foreach(m => outputLine(m))
                  case _ =>
                    answer2.proofs("text").foreach(p => outputLine(p.text))
                }
              }
              outputLine("")
            }
          case "props" =>
            // One csv row in a fixed column order: type, then the properties. This row also
            // carries the three MI orthogonality variants, which the html and text listings leave
            // out.
            if (outputFormat.value == "csv") {
              print(ctrs.ctype.toString.toLowerCase + " " + ctrs.vtype + ",")
              printCSVProp(ctrs.isAlmostNormal, ",")

              printCSVProp(ctrs.isSyntacticallyDeterministic, ",")
              printCSVProp(ctrs.isStronglyDeterministic, ",")
              printCSVProp(ctrs.isDeterministic, ",")

              printCSVProp(ctrs.isProperlyOriented, ",")
              printCSVProp(ctrs.isExtendedProperlyOriented, ",")
              printCSVProp(ctrs.isRightStable, ",")

              printCSVProp(ctrs.isNonoverlapping, ",")
              printCSVProp(ctrs.isOverlay, ",")

              printCSVProp(ctrs.isLeftLinear, ",")
              printCSVProp(ctrs.isWeaklyLeftLinear, ",")

              printCSVProp(ctrs.isOrthogonal, ",")
              printCSVProp(ctrs.isAlmostOrthogonal, ",")
              printCSVProp(ctrs.isWeaklyOrthogonal, ",")

              printCSVProp(ctrs.isOrthogonalMI, ",")
              printCSVProp(ctrs.isAlmostOrthogonalMI, ",")
              printCSVProp(ctrs.isWeaklyOrthogonalMI, ",")

              printCSVProp(ctrs.isDecreasing, ",")
              printCSVProp(ctrs.isQuasiDecreasing, "")
            } else if (outputFormat.value == "html") {
              if (!dontPrintSystem) {
                val s = "System:"
                printf("<h3>%s</h3>%n", s)
                print(ctrs.toHTMLString)
              }

              startTable("properties")
              val p = "Properties:"
              printf("<tr><th>%s</th><th></th></tr>%n", p)
              // An unconditional system is labelled "TRS". Any other system is labelled by its
              // condition type in lower case, a space, its variable type and "-CTRS".
              val s = if (ctrs.ctype == rewriting.conditional.CTYPE.UNCONDITIONAL) "TRS" else ctrs.ctype.toString.toLowerCase + " " + ctrs.vtype + "-CTRS"
              printf("<tr><th>%s</th><th></th></tr>%n", s)
              printProp("almost normal", ctrs.isAlmostNormal)
              printProp("syntactically deterministic", ctrs.isSyntacticallyDeterministic)
              printProp("strongly deterministic", ctrs.isStronglyDeterministic)
              printProp("deterministic", ctrs.isDeterministic)
              printProp("properly oriented", ctrs.isProperlyOriented)
              printProp("extended properly oriented", ctrs.isExtendedProperlyOriented)
              printProp("right stable", ctrs.isRightStable)
              printProp("non-overlapping", ctrs.isNonoverlapping)
              printProp("overlay", ctrs.isOverlay)
              printProp("left-linear", ctrs.isLeftLinear)
              printProp("weakly left-linear", ctrs.isWeaklyLeftLinear)
              printProp("orthogonal", ctrs.isOrthogonal)
              printProp("almost orthogonal", ctrs.isAlmostOrthogonal)
              printProp("weakly orthogonal", ctrs.isWeaklyOrthogonal)
              printProp("decreasing", ctrs.isDecreasing)
              printProp("quasi-decreasing", ctrs.isQuasiDecreasing)
              endTable
              outputLine("")
            } else {
              if (!dontPrintSystem) {
                val s = "System:"
                printf("%s%n", s)
                ctrs.rules.foreach(r => outputLine(r.toString))
              }

              val p = "Properties:"
              printf("%s%n", p)
              val s = if (ctrs.ctype == rewriting.conditional.CTYPE.UNCONDITIONAL) "TRS" else ctrs.ctype.toString.toLowerCase + " " + ctrs.vtype + "-CTRS"
              printf("  %s%n", s)

              printProp("almost normal", ctrs.isAlmostNormal)

              printProp("syntactically deterministic", ctrs.isSyntacticallyDeterministic)
              printProp("strongly deterministic", ctrs.isStronglyDeterministic)
              printProp("deterministic", ctrs.isDeterministic)

              printProp("properly oriented", ctrs.isProperlyOriented)
              printProp("extended properly oriented", ctrs.isExtendedProperlyOriented)
              printProp("right stable", ctrs.isRightStable)

              printProp("non-overlapping", ctrs.isNonoverlapping)
              printProp("overlay", ctrs.isOverlay)


              printProp("left-linear", ctrs.isLeftLinear)
              printProp("weakly left-linear", ctrs.isWeaklyLeftLinear)

              printProp("orthogonal", ctrs.isOrthogonal)
              printProp("almost orthogonal", ctrs.isAlmostOrthogonal)
              printProp("weakly orthogonal", ctrs.isWeaklyOrthogonal)

              printProp("decreasing", ctrs.isDecreasing)
              printProp("quasi-decreasing", ctrs.isQuasiDecreasing)

              outputLine("")
            }
          case "cps" =>
            // All overlaps, and those where at least one of the two rules has conditions. For
            // example, three overlaps of which one involves a conditional rule are reported as
            // 3/1.
            val numCps = ctrs.overlaps.size
            val numCCps = ctrs.overlaps.count{o => o.r1.conds.nonEmpty || o.r2.conds.nonEmpty}

            if (outputFormat.value == "csv") {
              print(numCps + "/" + numCCps + "/")
              val cps = ctrs.overlaps
              val latch = new CountDownLatch(cps.size)
              // One thread per overlap, with at least one thread so that an empty overlap set
              // still gets a valid pool. Each Worker prints a dot for an infeasible overlap, so
              // three overlaps with two infeasible ones print "3/1/..".
              val exec = Executors.newFixedThreadPool(math.max(1, (cps.size)))
              val cs = new ExecutorCompletionService[Int](exec)
              val calls = cps.toList.map(new Worker(file, ctrs, _, latch))

              calls.map(cs.submit)
              // Blocks until every Worker has counted down, so the dots are complete before
              // `parse` calls `sys.exit`, which also ends the pool threads.
              latch.await
            } else {

              if (outputFormat.value == "html") {
                if (!dontPrintSystem) {
                  val s = "System:"
                  printf("<h3>%s</h3>%n", s)
                  print(ctrs.toHTMLString)
                  outputLine("")
                }

                val s = "Overlaps/Critical Pairs (" + numCps + "/" + numCCps + "):"
                printf("<h3>%s</h3>%n", s)
                ctrs.overlaps foreach { o =>
                  val c = o.criticalPair
                  startTable("cps")

                  printf("<tr><td>overlap:</td><td>%s</td></tr>%n", o)
                  printf("<tr><td>critical pair:</td><td>%s</td></tr>%n", c)

                  // The html listing decides infeasibility through CPChecks, while the text
                  // listing below calls the overlap's own isInfeasible.
                  val (result, _) = CPChecks.infeasibility((o, ctrs), state)
                  val s = result.toShortString.toLowerCase

                  printf("<tr><td>infeasible:</td><td><div class=\"%s\">%s</div></td></tr>%n", s, s)

                  endTable
                }
                outputLine("")

              } else {
                if (!dontPrintSystem) {
                  val s = "System:"
                  printf("%s%n", s)
                  ctrs.rules.foreach(r => outputLine(r.toString))
                  outputLine("")
                }
                val s = "Overlaps/Critical Pairs (" + numCps + "/" + numCCps + "):"
                printf("%s%n", s)
                ctrs.overlaps foreach { o =>
                  val c = o.criticalPair
                  printf("  overlap:       %s%n", o)
                  printf("  critical pair: %s%n", c)
                  // When both -a and -p are set, the infeasibility check is skipped entirely and
                  // only the overlap and its critical pair are printed.
                  if (!dontPrintAnswer || !dontPrintProof) {
                    val (result, _) = o.isInfeasible(ctrs, state)
                    val s = result.toShortString.toLowerCase
                    if (!dontPrintAnswer)
                      printf("  infeasible:    %s%n", s)
                    if (!dontPrintProof) {
                      printf("  proof: %n")
                      result.proofs("text").foreach(msg => outputLine("    " + msg.text))
                    }
                  }
                  println
                }
                outputLine("")
              }
            }
          case "property" =>
            // The property lookup gives an Option, where None means undecided and is printed as
            // MAYBE.
            val answer = Properties.check(prop.value, ctrs) match {
              case None => "MAYBE"
              case Some(true) => "YES"
              case Some(false) => "NO"
            }
            println(answer)
          case "strategy" =>
            // The strategy text itself is printed first, which is either the inline string or the
            // uncommented lines of the strategy file. The answer follows on the next line.
            println(strat.value)
            val answer = artefacts.Strategy(strat.value)(new artefacts.Ctrs(ctrs))
            answer match {
              case artefacts.Yes(_) => println("YES")
              case artefacts.No(_) => println("NO")
              case _ => println("MAYBE")
            }
            // A proof, when present, is printed as CPF XML after the answer line.
            answer.getProof match {
              case None => {}
              case Some(proof) =>
                val printer = new scala.xml.PrettyPrinter(80, 1)
                println("<?xml version=\"1.0\"?><?xml-stylesheet type=\"text/xsl\" href=\"cpfHTML.xsl\"?>")
                println(printer.format(proof))
            }
          case "xml" =>
            val xml = XML(ctrs)
            val printer = new scala.xml.PrettyPrinter(80, 1)

            println("""<?xml version="1.0" encoding="UTF-8" standalone="no"?>""")
            println("""<?xml-stylesheet type="text/xsl" href="xtp2html.xsl"?>""")
            println(printer.format(xml))
            // This branch exits by itself, so the common exit after the match is never reached
            // here.
            System.exit(0)

          case tn =>
            // The transformation is looked up in the name-keyed map and then applied. A
            // NoSuchElementException from this block is reported as an unknown name and ends the
            // process with status 1.
            val us = try {
              Transformations.transformations(tn)(ctrs)
            } catch {
              case _: java.util.NoSuchElementException =>
                System.err.println(s"Unknown transformation '$tn'")
                sys.exit(1)
            }
            if (outputFormat.value == "html") {
              if (!dontPrintSystem) {
                val s = "System:"
                printf("<h3>%s</h3>%n", s)
                print(ctrs.toHTMLString)
                outputLine("")
              }
              
              // In html mode every transformation is printed rule by rule, with no
              // per-transformation printer.
              Transformed2CTRS(us).rules.foreach(r => outputLine(r.toString)) 
              outputLine("")
              
            } else {
              if (!dontPrintSystem) {
                val s = "System:"
                printf("%s%n", s)
                ctrs.rules.foreach(r => outputLine(r.toString))
                outputLine("")
              }
              
              tn match {
                // These four transformations are printed with their own mu. All others use the
                // plain TRS printer.
                case "xi" => outputLine(TRS(Transformed2CTRS(us),Xi.mu))
                case "xi2var" => outputLine(TRS(Transformed2CTRS(us),Xi2Var.mu))
                case "xi2" => outputLine(TRS(Transformed2CTRS(us),Xi2.mu))
                case "ucs" => outputLine(TRS(Transformed2CTRS(us),Ucs.mu))
                case _ => outputLine(TRS(Transformed2CTRS(us)))
              }
              
              outputLine("")
            } 
        }
        
        // Reached after every mode except "xml". It also stops the watchdog and any pool threads.
        sys.exit(0)
      } catch {
        // The input file is `args(0)`, so the message names the file that could not be opened.
        case e: FileNotFoundException =>
          System.err.println(s"No file named '${args(0)}' found.")
          sys.exit(1)
      }
    }
  }

  /**
   * Arguments with a space are wrapped in single quotes, which is the same quoting that
   * `parse(String)` strips again.
   */
  private def quote(str: String) = if (str.contains(' ')) s"'$str'" else str

  /**
   * Rebuilds the command line for the certificate: the input path is cut to its file name, and the
   * timeout is always appended. For example, args ("--cert", "dir/x.trs", "30") with timeout 30
   * give "alvalio --cert x.trs 30". Args ("--cert", "dir/x.trs") with timeout 60 give "alvalio
   * --cert x.trs 60".
   */
  def strategy(args: Array[String], timeout: Long) = {
    val tos = s"$timeout"
    // The timeout counts as given only when the last argument's text equals the timeout's decimal
    // form. Otherwise the last argument is taken as the input path.
    val hasTimeout = args.last == tos
    val path =
      if (hasTimeout) args(args.length - 2)
      else args(args.length - 1)
    val input = path.split('/').last

    val params =
      if (hasTimeout) args.take(args.length - 2)
      else args.take(args.length - 1)
    "alvalio " + params.map(quote).mkString(" ") + " " + input + " " + tos
  }

  // The flag registrations from here on run during object initialization. Each handler only
  // records a value in a Ref or in `state`, and `parse` acts on those values later.
  Flags.String("--conditiontype", "<conditiontype>",
    "Override the conditiontype set in the input file by one of 'semi-equational', 'oriented', or 'join'.",
    Flags.setOption(conditionType))

  Flags.String("--conf", "<checks>",
    "Give a list of confluence-checks to use. The available checks are 'all', 'U', 'A', 'B', 'C', and 'NON'.",
    { x => state = state.updateConfStr(x) })

  Flags.String("--inf", "<checks>",
    "Give a list of infeasibility-checks to use. The available checks are 'no', 'tcap', 'etac', and 'er'.",
    { x => state = state.updateInfStr(x) })

  Flags.String("--ter", "<checks>",
    "Give a list of termination-checks to use. The available checks are 'all', 'u', and 'v'.",
    { x => state = state.updateTerStr(x) })

  Flags.String("--out", "<format>",
    "Specifies the formatting of the output. The options are 'csv', 'html', and 'txt'. If not set this option defaults to 'txt'.",
    Flags.set(outputFormat))

  Flags.Unit("--error" , "Enables error output."  , () => { _logger.setLevel(ch.qos.logback.classic.Level.ERROR) })
  Flags.Unit("--trace" , "Enables trace output."  , () => { _logger.setLevel(ch.qos.logback.classic.Level.TRACE) })
  Flags.Unit("--debug" , "Enables debug output."  , () => { _logger.setLevel(ch.qos.logback.classic.Level.DEBUG) })

  // The Ref decides whether confluence mode prints a certificate, and the `state` copy is what the
  // checks themselves see.
  Flags.Unit("--cert", "Apply certification strategy.",
    () => { Flags.set(cert); state = state.updateCert(true) })
  Flags.Unit("--no-inlining", "Switch off inlining of conditions.",
    () => { Flags.unset(inline); state = state.updateInline(false) })

  Flags.Unit("-a", "Do not print an answer. By default, either 'YES', 'NO', or 'MAYBE' is printed.", () => { Flags.set(dontPrintAnswer) })
  Flags.Unit("-p", "Do not print a proof. By default, a proof is printed.", () => { Flags.set(dontPrintProof) })
  Flags.Unit("-s", "Do not print input system. By default, the input system is printed.", () => { Flags.set(dontPrintSystem) })

  // Each of these overwrites `mode`, so when several are given, the handler that runs last decides
  // the mode.
  Flags.Unit("-q", "Check (quasi-)decreasingness.", () => { mode.set("qdec") })
  Flags.Unit("-l", "List properties of this system.", () => { mode.set("props") })
  Flags.Unit("-c", "List the critical pairs.", () => { mode.set("cps") })
  Flags.Unit("--xml", "Translate and output input system in the CPF-format.", () => { mode.set("xml") })

  // The transformation name itself becomes the mode and is handled by the catch-all branch in
  // `parse`. The help text lists the available names in sorted order.
  Flags.String("-t", "<transformation>",
    "Compute and print the given transformation of the input system in the TRS format. The options are " + Transformations.transformations.keySet.toList.sortWith(_ < _).mkString("'", "', '", "'") + ".",
    Flags.set(mode))

  // Sets the mode and stores the property name that `Properties.check` looks up.
  Flags.String("--prop", "<property>", "Check if the input system has the given property.", { str => mode.set("property"); Flags.set(prop)(str) })

  Flags.String("--strat", "<strategy>",
    "Use the given strategy. Either a path to a strategy file or a strategy string.",
    { str =>
      mode.set("strategy")
      // An existing file is read as the strategy with every line starting with '#' dropped, and
      // the other lines are joined by newlines. Any other argument is used verbatim as the
      // strategy string.
      val stratFile = new java.io.File(str)
      if (stratFile.exists()) {
        val source = scala.io.Source.fromFile(stratFile)
        Flags.set(strat)(try source.getLines.filter(l => !l.startsWith("#")).mkString("\n") finally source.close())
      } else {
        Flags.set(strat)(str)
      }
    })

  Flags.Unit("-h", "Print this help.", () => { Flags.usage })
  // The version is printed and the process exits before any input file is read.
  Flags.Unit("-v", "Print version information.", () => { println(version); sys.exit(0) })

  Flags.Unit("--properties", "List all properties the tool may check.", () => {
    Properties.properties.keySet.toList.sortWith(_ < _).foreach(println)
    sys.exit(0)
  })

  Flags.Unit("--transformations", "List all transformations the tool provides.", () => {
    // Each transformation is printed as its name padded to ten characters and its description,
    // sorted by name.
    Transformations.transformations.toList.sortWith(_._1 < _._1).foreach({ case (k, t) =>
      println(f"\t$k%-10s${t.description}")
    })
    sys.exit(0)
  })

  def main(args: Array[java.lang.String]): Unit = {
    try {
      if (!args.isEmpty) {
        try {
          // A numeric last argument sets the timeout. For example, `x.trs 30` gives 30 seconds. A
          // non-numeric last argument, usually the file name, leaves the default of 60.
          timeout = Ref(args(args.length - 1).toLong)
          logger.debug(s"set timeout: $timeout")
        } catch {
          case _: NumberFormatException =>
        }
      }
      
      // watchdog: stops external processes and exits once the timeout has elapsed
      Future {
        blocking {
          Thread.sleep(1000 * timeout.value)
          println("TIMEOUT")
          logger.trace(s"external processes: ${Pipe.processes.mkString(",")}")
          Pipe.terminate_all()
          sys.exit()
        }
      }
    
      // The timeout is set before the watchdog starts, so the sleep uses the value from the
      // command line.
      parse(args)
    } catch {
      // A TimeoutException that escapes `parse` is reported in the current output format. In csv
      // cps mode, the number of overlaps found infeasible so far comes first, as in "2 TIMEOUT".
      case _: java.util.concurrent.TimeoutException =>
        val s = "TIMEOUT"
        if (outputFormat.value == "html")
          printf("<div class=\"timeout\">%s</div>%n", s)
        else if (outputFormat.value == "csv") {
          if (mode.value == "cps")
            print(s"$inf ")
          println("%s%n".format(s))
        } else
          printf("%s%n", s)
        sys.exit(0)
    }
  }

  /**
   * One task per overlap in csv critical-pair mode, sharing a latch that `parse` waits on.
   */
  private class Worker(file: String, ctrs: rewriting.conditional.CTRS, o: rewriting.conditional.Overlap, latch: java.util.concurrent.CountDownLatch) extends java.util.concurrent.Callable[Int] {
    override def call() = {
      // Only the verdict part of the result is used. The count update is synchronized on Main
      // because all Workers run at the same time on the pool.
      if (o.isInfeasible(ctrs, Main.state)._1.toBoolean) {
        Main.synchronized { Main.inf = Main.inf + 1 }
        print(".")
      }
      // Counted down after the check whether or not the overlap was infeasible, so the latch
      // reaches zero once every overlap has been checked.
      latch.countDown
      Main.inf
    }
  }

}
