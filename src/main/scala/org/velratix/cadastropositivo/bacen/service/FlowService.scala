/*
 * Writes flow-control rows for the Parquet-generation step through flowRow. Each row is stamped
 * with the run's num_rss and dat_rss and with a load type looked up from the layer and mode. init
 * opens the nine loads with start, and partition and finish later record progress and completion.
 * All three writers share the mutable num_particao, so setNumParticao must run first for the
 * partition being reported.
 */
package org.velratix.cadastropositivo.bacen.service

import org.apache.spark.sql.SparkSession
import org.velratix.cadastropositivo.bacen.constants._
import org.velratix.cadastropositivo.bacen.utils.CommonUtils
import org.velratix.cadastropositivo.bacen.utils.LoggerUtils._

class FlowService(spark: SparkSession, num_rss: Long, dat_rss: String) {

  /**
   * Stays zero until setNumParticao runs; start, partition and finish all read it.
   */
  var num_particao = 0L

  def setNumParticao(value: Long): Unit = {
    this.num_particao = value
  }

  def getIdTipCga(layer: String, mode: String = ""): Long = {
    // The key is lowercased after joining, so ("X", "Y") gives "x_y" and an empty mode gives just
    // "x". A case matches only when its constant equals that string.
    val value = (if (mode == "") layer else layer + "_" + mode).toLowerCase()

    // There is no default case, so any other key throws scala.MatchError before the row is
    // written.
    value match {
      case CommonConstants.FLAG_HTRC_VLDO     => FlowControlConstants.ID_TIP_CGA_HTRC_VLDO
      case CommonConstants.FLAG_CLTN_VLDO     => FlowControlConstants.ID_TIP_CGA_CLTN_VLDO
      case CommonConstants.FLAG_OPRC_VLDO     => FlowControlConstants.ID_TIP_CGA_OPRC_VLDO
      case CommonConstants.FLAG_GRNT_VLDO     => FlowControlConstants.ID_TIP_CGA_GRNT_VLDO
      case CommonConstants.FLAG_HTRC_IVLD     => FlowControlConstants.ID_TIP_CGA_HTRC_IVLD
      case CommonConstants.FLAG_CLTN_IVLD     => FlowControlConstants.ID_TIP_CGA_CLTN_IVLD
      case CommonConstants.FLAG_OPRC_IVLD     => FlowControlConstants.ID_TIP_CGA_OPRC_IVLD
      case CommonConstants.FLAG_GRNT_IVLD     => FlowControlConstants.ID_TIP_CGA_GRNT_IVLD
      case CommonConstants.FLAG_ERRO          => FlowControlConstants.ID_TIP_CGA_OCR_ERROS
    }
  }

  def start(des_cga: String, layer: String, mode: String = ""): Unit = {
    // Opens a load with the current time as its start and no count.
    flowRow(
      spark = spark,
      cnpj_fnt = CommonConstants.CNPJ_BACEN,
      id_pln_exe = FlowControlConstants.ID_PLN_EXE,
      id_etp = FlowControlConstants.ID_ETP_GERA_PARQUET,
      num_rss = num_rss,
      dat_rss = dat_rss,
      des_cga = des_cga,
      id_tip_cga = getIdTipCga(layer, mode),
      dat_ini_prt = CommonUtils.getDateTimestamp,
      num_particao = num_particao
    )
  }

  def partition(des_cga: String, layer: String, mode: String = "", qtd: Long = 0): Unit = {
    // Reports the partition one-based as num_particao + 1. Only the last index, PARTITION_FACTOR -
    // 1, carries an end time, and the others send -1; index 0, for example, sends 1 and -1.
    flowRow(
      spark = this.spark,
      cnpj_fnt = CommonConstants.CNPJ_BACEN,
      id_pln_exe = FlowControlConstants.ID_PLN_EXE,
      id_etp = FlowControlConstants.ID_ETP_GERA_PARQUET,
      num_rss = this.num_rss,
      dat_rss = this.dat_rss,
      des_cga = des_cga,
      id_tip_cga = getIdTipCga(layer, mode),
      dat_fim_prt = if (this.num_particao == (CommonConstants.PARTITION_FACTOR - 1)) CommonUtils.getDateTimestamp else -1L,
      qtd = qtd,
      num_particao = this.num_particao + 1
    )
  }

  def finish(des_cga: String, layer: String, mode: String = "", qtd: Long = 0): Unit = {
    // Unlike partition, this always stamps the end time and reports num_particao without adding
    // one.
    flowRow(
      spark = this.spark,
      cnpj_fnt = CommonConstants.CNPJ_BACEN,
      id_pln_exe = FlowControlConstants.ID_PLN_EXE,
      id_etp = FlowControlConstants.ID_ETP_GERA_PARQUET,
      num_rss = this.num_rss,
      dat_rss = this.dat_rss,
      des_cga = des_cga,
      id_tip_cga = getIdTipCga(layer, mode),
      dat_fim_prt = CommonUtils.getDateTimestamp,
      qtd = qtd,
      num_particao = this.num_particao
    )
  }

  /**
   * Writes the nine start rows in this order. Each layer and mode pair must resolve in
   * getIdTipCga, or a MatchError stops init after the rows already written.
   */
  def init(): Unit = {
    start(
      des_cga = "INSERT HISTORICO GARBAGE",
      layer = CommonConstants.FLAG_HTRC,
      mode = CommonConstants.FLAG_IVLD
    )
    start(
      des_cga = "INSERT HISTORICO TRUSTED",
      layer = CommonConstants.FLAG_HTRC,
      mode = CommonConstants.FLAG_VLDO
    )
    start(
      des_cga = "INSERT CLIENTE TRUSTED",
      layer = CommonConstants.FLAG_CLTN,
      mode = CommonConstants.FLAG_VLDO
    )
    start(
      des_cga = "INSERT CLIENTE GARBAGE",
      layer = CommonConstants.FLAG_CLTN,
      mode = CommonConstants.FLAG_IVLD
    )
    start(
      des_cga = "INSERT OPERACAO TRUSTED",
      layer = CommonConstants.FLAG_OPRC,
      mode = CommonConstants.FLAG_VLDO
    )
    start(
      des_cga = "INSERT OPERACAO GARBAGE",
      layer = CommonConstants.FLAG_OPRC,
      mode = CommonConstants.FLAG_IVLD
    )
    start(
      des_cga = "INSERT GARANTIA TRUSTED",
      layer = CommonConstants.FLAG_GRNT,
      mode = CommonConstants.FLAG_VLDO
    )
    start(
      des_cga = "INSERT GARANTIA GARBAGE",
      layer = CommonConstants.FLAG_GRNT,
      mode = CommonConstants.FLAG_IVLD
    )
    // Error occurrences have no mode, so the lookup key is the layer alone.
    start(
      des_cga = "INSERT OCORRENCIAS ERROS",
      layer = CommonConstants.FLAG_ERRO
    )
  }

}
