package org.velratix.spclog.enums

/**
 * Stand-in for the SPC log library's application type: the type this program logs as.
 */
sealed abstract class TipoAplicacao(codigo: String) {
  def getCodigo: String = codigo
}

object TipoAplicacao {
  case object BATCH extends TipoAplicacao("BATCH")
}
