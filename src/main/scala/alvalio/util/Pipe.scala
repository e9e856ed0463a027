package alvalio.util

object Pipe {
  val processes = scala.collection.mutable.Set[Process]()
  def terminate_all(): Unit = ???
}
