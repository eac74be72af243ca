/*
 * Runs everything on local storage. Flow-control state lives in a Delta Lake table at a fixed
 * path, which flowSelect reads and flowUpsert upserts. Each log call appends one pipe-separated
 * CSV record under /logs/bacen-scr/log.
 */
package org.velratix.cadastropositivo.bacen.config

import org.apache.spark.sql.types.{DataTypes, StructField}
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.velratix.cadastropositivo.bacen.config.abstracts.Env
import org.velratix.cadastropositivo.bacen.utils.{CommonUtils, DataframeUtils, DeltalakeUtils, LoggerUtils}

object LocalEnv extends Env {

  import DataframeUtils._

  /**
   * This single path is shared by flowSelect and flowUpsert, so reads see what earlier upserts
   * wrote.
   */
  val TABELA_DELTALAKE = "/storage/delta_lake/bacen"

  def log(tip_apc: String,
          nm_apc: String,
          sta_proc: String,
          des_err: String,
          nm_arq: String,
          env: String,
          session: SparkSession): Unit = {

    // Values are positional and must follow the schema order below. That is why nm_apc comes
    // first, matching nom_apc. application_id holds the literal text "NULL", not a null value, and
    // dat_inc holds the current timestamp as a string.
    val data = Seq(Row(nm_apc,
      tip_apc,
      CommonUtils.getDateTimestamp.toString,
      "NULL",
      sta_proc,
      des_err,
      nm_arq
    ))

    val schema = List(
      StructField("nom_apc", DataTypes.StringType),
      StructField("tip_apc", DataTypes.StringType),
      StructField("dat_inc", DataTypes.StringType),
      StructField("application_id", DataTypes.StringType),
      StructField("sta_apc", DataTypes.StringType),
      StructField("des_cga", DataTypes.StringType),
      StructField("nom_arq", DataTypes.StringType)
    )

    // coalesce(1) with Append mode adds one new part file for each log call, and each file carries
    // its own header line.
    session.createDF(data, schema)
      .coalesce(1)
      .write
      .option("header", value = true)
      .option("sep", "|")
      .mode("Append")
      .csv("/logs/bacen-scr/log")
  }

  def flowSelect(session: SparkSession): DataFrame = {
    LoggerUtils.console(TABELA_DELTALAKE)
    session.readDeltalake(TABELA_DELTALAKE)
  }

  def flowUpsert(df: DataFrame): Unit = {
    LoggerUtils.console(TABELA_DELTALAKE)
    df.showLog()
    DeltalakeUtils.upsertRows(df, TABELA_DELTALAKE)
  }
}
