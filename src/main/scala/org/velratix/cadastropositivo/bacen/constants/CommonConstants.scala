/*
 * Gathers the fixed values shared by the SCR load. These are the S3 locations, baseline record
 * counts with a partition factor, file-name flags, Oracle table names under one schema, and the
 * secret name and AWS region. Every S3 path embeds one environment-specific bucket suffix. That
 * suffix is read through EnvLoader when the object is first accessed, and all the paths are
 * derived from it.
 */
package org.velratix.cadastropositivo.bacen.constants

import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader

object CommonConstants {

  val APP_NAME: String = "Bacen-SCR-Base"

  val CNPJ_GBD: Long = 34173682000318L
  val CNPJ_BACEN: Long = 38166000954L

  /**
   * Evaluated once at object initialization, so every path below keeps the suffix read at that
   * moment for the rest of the run.
   */
  val S3_ENV_BUCKET_SUFFIX: String = EnvLoader().getString("s3.bucket_suffix")

  //PATHS BUCKETS

  val PATH_CNPJ = s"s3://lakehouse-trusted-spc-${S3_ENV_BUCKET_SUFFIX}/parquet/visaounica/hub_vis_unc_pss_jur_pqt/"
  val PATH_BASE = "/parquet/cadpos/bcen/scr/"

  val PATH_REMESSA    = s"s3://lakehouse-raw-spc-${S3_ENV_BUCKET_SUFFIX}${PATH_BASE}"
  val PATH_VALIDA     = s"s3://lakehouse-trusted-spc-${S3_ENV_BUCKET_SUFFIX}${PATH_BASE}"
  val PATH_INVALIDA   = s"s3://lakehouse-garbage-spc-${S3_ENV_BUCKET_SUFFIX}${PATH_BASE}"
  /**
   * Errors sit inside the trusted bucket as an erro/ subfolder, not in the garbage bucket.
   */
  val PATH_ERRORS     = PATH_VALIDA.concat("erro/")

  //PATHS PARTICULARES

  val PATH_REMESSA_HIS = PATH_REMESSA.concat("htrc/")
  val PATH_REMESSA_CLI = PATH_REMESSA.concat("cltn/")
  val PATH_REMESSA_OPR = PATH_REMESSA.concat("oprc/")
  val PATH_REMESSA_GAR = PATH_REMESSA.concat("grnt/")
  /**
   * XML files of a remessa, in one folder per remessa (num_dat_rss=<num_rss><dat_rss>), one DocR366
   * file per part. Same bucket as PATH_REMESSA.
   */
  val PATH_REMESSA_XML = s"s3://lakehouse-raw-spc-${S3_ENV_BUCKET_SUFFIX}/xml/cadpos/bcen/scr/"

  //BASE LINE

  val REG_HIS = 1000L      //1k  registros
  val REG_CLI = 7200000L   //7M  registros
  val REG_OPR = 1200000L   //1M  registros
  val REG_GAR = 2200000L   //2M  registros
  val REG_ERR = 17000000L  //17M registros

  val PARTITION_FACTOR = 5 //numero base de partições

  //prefixos dos arquivos

  val FLAG_HTRC = "htrc"
  val FLAG_CLTN = "cltn"
  val FLAG_OPRC = "oprc"
  val FLAG_GRNT = "grnt"
  val FLAG_ERRO = "erro"
  val FLAG_VLDO = "vldo"
  val FLAG_IVLD = "ivld"

  /**
   * Joins a dataset prefix and a status with an underscore, giving for example htrc_vldo here and
   * cltn_ivld for the invalid client flag.
   */
  val FLAG_HTRC_VLDO = s"${FLAG_HTRC}_${FLAG_VLDO}"
  val FLAG_CLTN_VLDO = s"${FLAG_CLTN}_${FLAG_VLDO}"
  val FLAG_OPRC_VLDO = s"${FLAG_OPRC}_${FLAG_VLDO}"
  val FLAG_GRNT_VLDO = s"${FLAG_GRNT}_${FLAG_VLDO}"

  val FLAG_HTRC_IVLD = s"${FLAG_HTRC}_${FLAG_IVLD}"
  val FLAG_CLTN_IVLD = s"${FLAG_CLTN}_${FLAG_IVLD}"
  val FLAG_OPRC_IVLD = s"${FLAG_OPRC}_${FLAG_IVLD}"
  val FLAG_GRNT_IVLD = s"${FLAG_GRNT}_${FLAG_IVLD}"

  //TABELAS ORACLE

  val TABELA_CLI_STG       = s"${QueryConstants.SCHEMA}.SCR_CLI_STG"
  val TABELA_OPR_STG       = s"${QueryConstants.SCHEMA}.SCR_OPR_STG"
  val TABELA_FTRO_FONT_STG = s"${QueryConstants.SCHEMA}.SCR_FTRO_FONT_STG"
  val TABELA_GAR_STG       = s"${QueryConstants.SCHEMA}.SCR_GAR_STG"
  val TABELA_ORACLE_CTRL   = s"${QueryConstants.SCHEMA}.CTL_SCR"
  val TABELA_TIP_GAR       = s"${QueryConstants.SCHEMA}.SCR_TIP_GAR"
  val TABELA_TIP_MDL       = s"${QueryConstants.SCHEMA}.SCR_TIP_MDL"

  //SECRETS

  val CREDENTIALS_SECRET_NAME = "bcen_scr_orcl/oracle/credential"

  //REGION
  val AWS_REGION = "sa-east-1"
}
