/*
 * Registers named command-line flags in one sorted global table and parses arguments against it.
 * The Unit and String companions wrap a callback and pass it to add. execute then walks the
 * arguments: it runs a Unit callback at once, feeds a String callback the following argument, and
 * returns the non-flag arguments. Any error prints its message to stderr, sets the exit status to
 * 1 and forces usage, which prints the table and exits. Flags must be registered before execute,
 * which otherwise errors.
 */
package alvalio.util

import scala.collection.mutable.ArrayBuffer

object Flags {
  type S = java.lang.String
  type U = scala.Unit

  /**
   * These assign immediately rather than returning a callback, so they belong inside a by-name
   * Unit body, which defers them until the flag is seen.
   */
  def set(r: Ref[Boolean]) = r.value = true
  def unset(r: Ref[Boolean]) = r.value = false

  def set[T <: S](r: Ref[T]) = (s: T) => r.value = s
  /**
   * A non-numeric argument makes toLong throw NumberFormatException, which execute reports as
   * expecting a number.
   */
  def setLong(r: Ref[Long]) = (s: S) => r.value = s.toLong

  def setOption(r: Ref[Option[S]]) = (s: S) => r.value = Some(s)

  abstract class Flag
  class Unit(val desc: S, val f: () => U) extends Flag

  object Unit {
    def apply(name: S, desc: S)(f: => U): U =
      add(name, new Unit(desc, () => f))
    @annotation.targetName("applyF") def apply(name: S, desc: S, f: () => U): U = add(name, new Unit(desc, f))
    def unapply(u: Unit): Some[(S, () => U)] = Some((u.desc, u.f))
  }

  class String(val arg: S, val desc: S, val f: S => U) extends Flag
  object String {
    def apply(name: S, arg: S, desc: S)
             (f: S => U): U =
      add(name, new String(arg, desc, f))
    def apply(name: S, desc: S)(f: S => U): U =
      this.apply(name, "<string>", desc)(f)
    @annotation.targetName("applyF") def apply(name: S, arg: S, desc: S, f: S => U): U = this.apply(name, arg, desc)(f)
    def unapply(s: String): Some[(S, S, S => U)] = Some((s.arg, s.desc, s.f))
  }

  private var flags = collection.SortedMap[S, Flag]()
  private var registered = false

  def add(name: S, flag: Flag): U = {
    if (! name.startsWith("-"))
      error(
        s"illegal flag name '$name' (flags are supposed to start with a hyphen)")
    // Adding a name that is already present replaces the earlier flag.
    flags = flags ++ collection.SortedMap(name -> flag)
    registered = true
  }

  private var usageHeader = ""
  private var exitStatus = 0
  private val textwidth = 100

  // Prints the flag table and terminates the program with the current exit status.
  lazy val usage = {
    // Prints a description word-wrapped to the given width, continuation lines indented.
    def printPar(indent: Int, textwidth: Int, s: S): U = {
      var len = 0
      val ind = " " * (indent - 1)

      val words =
        s split Array(' ', '\n', '\t', '\f', '\r') filterNot (_.isEmpty)

      words foreach { w =>
        // Wraps before a word that would overflow: with len 55 and width 60, a 6-letter word gives
        // 61 and starts a new line.
        if (len + w.length > textwidth) {
          printf("\n%s", ind)
          len = 0
        }
        printf(" %s", w)
        len += w.length + 1
      }

      println
    }

    val (klen, alen) =
      ((0,1) /: flags) { (y, p) =>
        val (k, a) = y
        p match {
          case (f, Unit(_, _)) =>
            (k max f.length, a)
          case (f, String(arg, _, _)) =>
            (k max f.length, a max arg.length)
        }
      }
    // The header printf emits klen+alen+3 characters and each word gets a leading space, so first
    // lines and continuation lines (indent-1 spaces) start at the same column.
    val indent = klen + alen + 4
    val tw = textwidth - indent

    println(s"Usage: $usageHeader")

    flags foreach {
      case (flag, Unit(desc, _)) =>
        printf(s"%-${klen}s  %-${alen}s ", flag, "")
        printPar(indent, tw, desc)
      case (flag, String(arg, desc, _)) =>
        printf(s"%-${klen}s  %-${alen}s ", flag, arg)
        printPar(indent, tw, desc)
      case _ =>
    }

    System.exit(exitStatus)
  }

  def error(s: S): U = {
    Console.withOut(Console.err) {
      printf("%s\n\n", s)
      exitStatus = 1
      usage
    }
  }

  def execute(h: S, args: Array[S]): Array[S] = {
    if (! registered)
      error(s"missing flag specification")

    usageHeader = h
    val remainingArgs = ArrayBuffer[S]()
    val len = args.length

    var i = 0
    while (i < len) {
      if (args(i) startsWith "-") {
        flags lift args(i) match {
          case Some(Unit(_, f)) =>
            f()
          case Some(String(_, _, f)) =>
            // The next argument is consumed even if it starts with a hyphen.
            val j = i + 1
            if (j < len) {
              try {
                f(args(j))
              } catch {
                case _: NumberFormatException =>
                  error(s"expecting number instead of '${args(j)}'")
              }
              i += 1
            } else
              error(s"missing argument for flag: ${args(i)}")
          case _ =>
            error(s"unknown flag: ${args(i)}")
        }
      } else
        // Non-flag arguments keep their order.
        remainingArgs += args(i)
      i += 1
    }

    remainingArgs.toArray
  }

  @annotation.targetName("executeCurried") def execute(h: S)(args: Array[S]): Array[S] = execute(h, args)
}
