package alvalio.util

import scala.language.implicitConversions

/**
 * A mutable cell, so that flags can set values that others read; it converts to its value.
 */
class Ref[T](var value: T) {
  def set(v: T): Unit = value = v
  override def toString: String = value.toString
}

object Ref {
  def apply[T](value: T): Ref[T] = new Ref(value)
  implicit def toValue[T](r: Ref[T]): T = r.value
}

def fromRef[T](r: Ref[T]): T = r.value
