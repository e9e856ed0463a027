package alvalio.util

import java.io.{ BufferedWriter, File, FileWriter }

import scala.util.Using

import com.typesafe.scalalogging.LazyLogging

package object io extends LazyLogging {

  def getRecursiveListOfFiles(dir: File): Array[File] = {
    if (dir.isFile) {
      Array(dir)
    } else {
      val these: Array[File] = Option(dir.listFiles).getOrElse(Array())
      // Result holds directories as well as files, each directory's entries before those of its
      // subdirectories.
      these ++ these.filter(_.isDirectory).flatMap(getRecursiveListOfFiles)
    }
  }

  def ls(path: String, regexp: String): List[File] = {
    val dir: File = new File(path)
    // Matching is unanchored, so the pattern may hit anywhere in the name; matching directories
    // are returned too.
    getRecursiveListOfFiles(dir).filter(f => regexp.r.findFirstIn(f.getName).isDefined).toList
  }

  def writeFile(file: File)(body: BufferedWriter => Unit): Unit = {
    logger.debug(s"writeFile($file, ...)")
    // FileWriter truncates an existing file; Using.resource closes, and so flushes, the writer
    // even when body throws.
    Using.resource(new BufferedWriter(new FileWriter(file)))(body)
  }

  def writeFile(filename: String)(body: BufferedWriter => Unit): Unit =
    writeFile(new File(filename))(body)

  def writeFile(file: File, content: String): Unit = {
    logger.debug(s"writing content of ${file.getName}:\n$content")
    writeFile(file)(out => out.write(content))
  }

  def writeFile(filename: String, content: String): Unit = writeFile(new File(filename), content)

  /**
   * Provide temporary `File` which is deleted after `body` returns.
   *
   * @param prefix passed to File.createTempFile
   * @param suffix passed to File.createTempFile
   * @param body code to run with temporary `File`
   */
  def withTempFile[R](prefix: String, suffix: String)(body: File => R): R = {
    // Created in the working directory rather than the system temp directory.
    val tmpFile = File.createTempFile(prefix, suffix, new File("."))
    require(tmpFile != null, "temporary file is null")
    tmpFile.deleteOnExit() // mark tmp file for deletion on JVM exit, in case the delete below does not work
    logger.debug(s"withTempFile: CREATED ${tmpFile} (marked for deletion on JVM exit)")
    try {
      body(tmpFile)
    } finally {
      // A failed delete is only logged, never thrown.
      if (tmpFile.delete()) {
        logger.debug(s"withTempFile: DELETED ${tmpFile}")
      } else {
        logger.debug(s"withTempFile: COULD NOT DELETE ${tmpFile}")
      }
    }
  }

}
