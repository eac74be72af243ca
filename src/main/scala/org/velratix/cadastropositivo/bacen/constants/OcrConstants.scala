package org.velratix.cadastropositivo.bacen.constants

/**
 * Occurrence codes written to the error set, one per broken rule.
 */
object OcrConstants {

  //HISTORICO
  val COD_DAT_REF_BAS_INT_IVD_DOIS: Int = 1
  val COD_NUM_RSS_IVD: Int = 2

  //CLIENTE
  val COD_TP_CLI_IVD: Int = 3
  val COD_IDF_CLI_DIF_TIP_CLI: Int = 4
  val COD_DOC_IVD: Int = 5
  val COD_CLI_DUP: Int = 6

  //OPERACAO
  val COD_DAT_VCT_OPR_IVD: Int = 7
  val COD_NUM_CTR_IVD: Int = 8
  val COD_DAT_CTR_IVD: Int = 9
  val COD_DAT_PRX_PCL_IVD: Int = 10
}
