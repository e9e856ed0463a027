package alvalio

import java.io.File

/** Starts a program of this build in a new JVM, as a user starts it. */
object Run {
  def res(name: String): String = new File(getClass.getResource("/" + name).toURI).getPath

  /** The exit code and the output (standard output and error) of `main` with `args`, run in `dir`. */
  def apply(main: String, args: String*)(dir: File = new File("."), env: Map[String, String] = Map()): (Int, String) = {
    val pb = new ProcessBuilder((List("java", "-cp", System.getProperty("java.class.path"), main) ++ args)*)
    pb.directory(dir).redirectErrorStream(true).environment().putAll(scala.jdk.CollectionConverters.MapHasAsJava(env).asJava)
    val p = pb.start()
    val out = new String(p.getInputStream.readAllBytes)
    (p.waitFor(), out)
  }

  def alvalio(args: String*): (Int, String) = apply("alvalio.Main", args*)()
}
