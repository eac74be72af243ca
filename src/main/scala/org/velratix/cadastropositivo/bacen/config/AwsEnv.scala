/*
 * Stores the load-control table in Delta Lake at the path
 * FlowControlConstants.TABELA_DELTALAKE_S3. flowSelect reads that table and flowUpsert writes it
 * back by upsert. log has an empty body, so log calls made in this environment are dropped.
 */
package org.velratix.cadastropositivo.bacen.config

import org.apache.spark.sql.{DataFrame, SparkSession}

import org.velratix.cadastropositivo.bacen.config.abstracts.{Env, EnvLoader}

import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants
import org.velratix.cadastropositivo.bacen.utils.{DataframeUtils, DeltalakeUtils, LoggerUtils}

object AwsEnv extends Env {
  import DataframeUtils._
  val config = EnvLoader()
  /**
   * Every argument, including session, is ignored, and nothing is saved.
   */
  def log(tip_apc: String, nm_apc: String, sta_proc: String, des_err: String, nm_arq: String, env: String, session: SparkSession): Unit = {}

  def flowSelect(session: SparkSession): DataFrame = {
    LoggerUtils.console(FlowControlConstants.TABELA_DELTALAKE_S3)
    session.readDeltalake(FlowControlConstants.TABELA_DELTALAKE_S3)
  }

  def flowUpsert(df: DataFrame): Unit = {
    LoggerUtils.console(FlowControlConstants.TABELA_DELTALAKE_S3)
    // The rows are printed before the upsert, so the console shows them even if the write then
    // fails.
    df.showLog()
    DeltalakeUtils.upsertRows(df, FlowControlConstants.TABELA_DELTALAKE_S3)
  }
}
