package org.velratix.cadastropositivo.bacen.config.abstracts

import org.apache.spark.sql.{DataFrame, SparkSession}

/**
 * Every implementation inherits an empty control_table unless it overrides it.
 */
trait Env {
  val control_table: String = ""

  /**
   * Find data for control panel
   *
   * @return [[DataFrame]] Control data
   */
  def flowSelect(session: SparkSession): DataFrame

  /**
   * Insert or update data in control panel
   *
   * @param df Flow data to insert
   */
  def flowUpsert(df: DataFrame): Unit

  /**
   * Save a processing log entry
   */
  def log(tip_apc: String, nm_apc: String, sta_proc: String, des_err: String, nm_arq: String, env: String, session: SparkSession): Unit
}
