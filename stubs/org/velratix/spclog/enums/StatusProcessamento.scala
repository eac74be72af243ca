package org.velratix.spclog.enums

/**
 * Stand-in for the SPC log library's processing status: the statuses this program logs.
 */
sealed abstract class StatusProcessamento(value: String) {
  def getValue: String = value
}

object StatusProcessamento {
  case object INICIO extends StatusProcessamento("INICIO")
  case object PROCESSAMENTO_ERRO extends StatusProcessamento("PROCESSAMENTO_ERRO")
  case object FIM_ERRO extends StatusProcessamento("FIM_ERRO")
}
