package alvalio
package rewriting
package term

import conditional.CTRS

package object parser {
  /** The system in a file in the TRS format. */
  def load(file: String): CTRS = TRS(file)._1

  /** The pattern of the names of files in the TRS format. */
  val ctrsFiles: String = """\.trs$"""
}
