/*
 * Splits client records by their validation errors. getErrors runs the client rules on each row
 * and yields one "Cli"-tagged error row for each failing record. filterValid keeps the input rows
 * that match no DocR366 or Cli error, and filterInvalid returns the matched rows with their error
 * columns. Both filters expect the error columns that getErrors builds; any DocR366 rows come from
 * outside this class.
 */
package org.velratix.cadastropositivo.bacen.service

import org.apache.spark.sql.{DataFrame, SparkSession, functions}
import org.velratix.cadastropositivo.bacen.business.CliBusiness
import org.velratix.cadastropositivo.bacen.utils.DataframeUtils._
import org.velratix.cadastropositivo.bacen.utils.MapUtils._

class CliService(spark: SparkSession) extends Serializable {

  import spark.implicits._

  /**
   * Each name must be a column of the input, because Row.getAs by name throws when the field is
   * absent.
   */
  val fields = Array("tip_cli", "doc_cli", "id_rss_his", "id_rss_cli", "index")

  val valid_drop = List(
    "id_rss_his_erro",
    "id_rss_cli_erro",
    "id_rss_opr_erro",
    "cod_ocr_erro",
    "tag_erro",
    "index"
  )

  val invalid_drop = List(
    "id_rss_his_erro",
    "id_rss_cli_erro",
    "id_rss_opr_erro",
    "index"
  )

  def getErrors(df: DataFrame): DataFrame = {

    df.map { row =>

      val values = fields.map(item => (item -> row.getAs[Any](item))).toMap

      var erros: Seq[Int] = Seq()

      erros = erros ++ CliBusiness.AttrTp(values)
      erros = erros ++ CliBusiness.AttrCd(values)

      // A record with no codes becomes null, so the where clause below drops it. A record with
      // codes gives one row that holds all of them.
      erros = if (erros.isEmpty) null else erros

      (
        values.getStr("id_rss_his"),
        values.getStr("id_rss_cli"),
        "",
        "Cli",
        erros
      )

    }.toDF("id_rss_his_erro", "id_rss_cli_erro", "id_rss_opr_erro", "tag_erro", "cod_ocr_erro")
      .where(functions.col("cod_ocr_erro").isNotNull)

  }

  def filterErrors(df: DataFrame, df_erros: DataFrame): DataFrame = {
    df leftAntiJoin (df_erros, List("id_rss_his"), suffix = "_erro")
  }

  def filterValid(df: DataFrame, erros: DataFrame): DataFrame = {

    // A row is dropped if its history id has a DocR366 error or its client id has a Cli error. The
    // broadcast hints ship the filtered error sets to the executors.
    df.join(functions.broadcast(erros.filter(erros("tag_erro") === "DocR366")), df("id_rss_his") === erros("id_rss_his_erro"), "leftanti")
      .join(functions.broadcast(erros.filter(erros("tag_erro") === "Cli")), df("id_rss_cli") === erros("id_rss_cli_erro"), "leftanti")
      .drop(valid_drop)

  }

  def filterInvalid(df: DataFrame, erros: DataFrame): DataFrame = {

    // The error rows drive these left joins, so an error with no matching input row gets a null
    // id_rss_his and is removed by the filter below.
    val df_his = erros.filter(erros("tag_erro") === "DocR366")
      .join(df, df("id_rss_his") === erros("id_rss_his_erro"), "left")

    val df_cli = erros.filter(erros("tag_erro") === "Cli")
      .join(df, df("id_rss_cli") === erros("id_rss_cli_erro"), "left")

    // Both branches carry the error columns plus the input columns, so unionByName lines them up.
    // concat_ws then flattens the code list, so [3, 7] becomes "3,7".
    df_his
      .unionByName(df_cli)
      .filter(functions.col("id_rss_his").isNotNull)
      .withColumn(
        "cod_ocr_erro",
        functions.concat_ws(",", functions.col("cod_ocr_erro"))
      ) drop (invalid_drop)

  }
}
