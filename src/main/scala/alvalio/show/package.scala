package alvalio

import scala.language.implicitConversions

package object show {
  /**
   * The StringBuilder that printers append to. A builder passed explicitly is wrapped by the
   * companion's conversion; where none is in scope, the companion gives an empty one.
   */
  class ImplicitBuilder(val sb: StringBuilder)

  object ImplicitBuilder {
    implicit def emptyImplicitBuilder: ImplicitBuilder = new ImplicitBuilder(new StringBuilder)
    implicit def fromStringBuilder(sb: StringBuilder): ImplicitBuilder = new ImplicitBuilder(sb)
  }

  extension [A](xs: IterableOnce[A])
    def mkStringBuilder(start: String, sep: String, end: String)(implicit b: ImplicitBuilder): StringBuilder =
      xs.iterator.addString(b.sb, start, sep, end)

  extension (str: String)
    def toStringBuilder(implicit b: ImplicitBuilder): StringBuilder = b.sb.append(str)
}
