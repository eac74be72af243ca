package org.velratix.cadastropositivo.bacen.constants

/**
 * Keys of the flow-control table: the execution plan, its stages and the load types. Every id is
 * distinct, so a row names its stage and load type on its own.
 */
object FlowControlConstants {

  val ID_PLN_EXE: Long = 1L

  //ETAPAS

  val ID_ETP_CONTROLE: Long    = 1L
  val ID_ETP_VALIDACAO: Long   = 2L
  val ID_ETP_GERA_PARQUET: Long = 3L
  val ID_ETP_ORACLE: Long      = 4L

  //TIPOS DE CARGA

  val ID_TIP_CGA_HTRC_VLDO: Long = 1L
  val ID_TIP_CGA_CLTN_VLDO: Long = 2L
  val ID_TIP_CGA_OPRC_VLDO: Long = 3L
  val ID_TIP_CGA_GRNT_VLDO: Long = 4L
  val ID_TIP_CGA_HTRC_IVLD: Long = 5L
  val ID_TIP_CGA_CLTN_IVLD: Long = 6L
  val ID_TIP_CGA_OPRC_IVLD: Long = 7L
  val ID_TIP_CGA_GRNT_IVLD: Long = 8L
  val ID_TIP_CGA_OCR_ERROS: Long = 9L
  val ID_TIP_CGA_PARQUET: Long   = 10L

  //TABELAS DE CONTROLE

  val TABELA_DELTALAKE_S3 = s"s3://lakehouse-controle-spc-${CommonConstants.S3_ENV_BUCKET_SUFFIX}/deltalake/cadpos/bcen/scr/ctl_cga/"
  val TABELA_CONTROLE_CARGA = "bcen_scr_ctl_cga"
}
