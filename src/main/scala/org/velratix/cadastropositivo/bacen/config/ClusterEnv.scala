/*
 * Keeps the load-control table in Kudu (FlowControlConstants.TABELA_CONTROLE_CARGA) and sends log
 * entries to SPCLogService. flowSelect reads the table for the caller. flowUpsert writes rows
 * back, either by upsert or by update depending on the DataFrame's columns.
 */
package org.velratix.cadastropositivo.bacen.config

import org.velratix.spclog.service.SPCLogService

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.velratix.cadastropositivo.bacen.config.abstracts.Env

import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants
import org.velratix.cadastropositivo.bacen.utils.DataframeUtils
import org.velratix.cadastropositivo.bacen.utils.KuduUtils
import org.velratix.cadastropositivo.bacen.utils.SparkUtils

object ClusterEnv extends Env {

  import DataframeUtils._

  /** * Responsável por salvar o log.
   *
   * @param tip_apc tipo aplicação
   * @param nm_apc  nome aplicação
   * @param sta_proc status processamento
   * @param des_err  descricao erro
   * @param nm_arq nome arquivo
   */
  def log(tip_apc: String,
          nm_apc: String,
          sta_proc: String,
          des_err: String,
          nm_arq: String,
          env: String,
          session: SparkSession = SparkUtils.getSession()): Unit = {
    // The service instance is fetched on every call and gets all seven arguments unchanged.
    val spc_log: SPCLogService = SPCLogService.getInstance()
    spc_log.salvarLog(tip_apc, nm_apc, sta_proc, des_err, nm_arq, env, session)
  }

  def flowSelect(session: SparkSession): DataFrame = {
    session.readKudu(FlowControlConstants.TABELA_CONTROLE_CARGA)
  }

  def flowUpsert(df: DataFrame): Unit = {
    // The column name must match exactly, case included. A DataFrame that has dat_ini_prt goes to
    // KuduUtils.upsertRows. One without it, for example a status-only change, goes to
    // KuduUtils.updateRows against the same table.
    if (df.columns.contains("dat_ini_prt")){
      KuduUtils.upsertRows(df, FlowControlConstants.TABELA_CONTROLE_CARGA)
    } else KuduUtils.updateRows(df, FlowControlConstants.TABELA_CONTROLE_CARGA)
  }

}
