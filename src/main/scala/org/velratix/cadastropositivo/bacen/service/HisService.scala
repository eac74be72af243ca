/*
 * Validates each row's reference-date and batch-number fields and separates failing rows from
 * passing ones. getErros runs two HisBusiness checks per row and tags failures "DocR366" under the
 * row's id_rss_his. joinErros then attaches those codes back to the source rows. splitDF reads the
 * resulting cod_ocr_erro column, so it has to run on joinErros output.
 */
package org.velratix.cadastropositivo.bacen.service

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions
import org.velratix.cadastropositivo.bacen.business.HisBusiness
import org.velratix.cadastropositivo.bacen.utils.{DataframeUtils, MapUtils}
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.SparkSession

import DataframeUtils._
import MapUtils._

class HisService(spark: SparkSession) extends Serializable
{
  import spark.implicits._

  /**
   * Each row is turned into a name-to-value map of these columns for the checks; a missing column
   * makes getAs throw.
   */
  val fields = Array("num_rss", "ult_dat_ref", "dat_atu_bas", "ult_num_rss", "id_rss_his", "seq_rss")

  /**
   * Unlike invalid_drop, this also removes tag_erro, which only means something for failing rows.
   */
  val valid_drop = List(
    "id_rss_his_erro",
    "id_rss_cli_erro",
    "id_rss_opr_erro",
    "cod_ocr_erro",
    "tag_erro",
    "ult_dat_ref",
    "ult_num_rss",
    "diff_dat_bas"
  )

  val invalid_drop = List(
    "id_rss_his_erro",
    "id_rss_cli_erro",
    "id_rss_opr_erro",
    "cod_ocr_erro",
    "ult_dat_ref",
    "ult_num_rss",
    "diff_dat_bas"
  )

  def getErros(df: DataFrame): DataFrame =
  {
    val erros_seq =
      df.map(row =>
      {
        val values = fields.map(item => item -> row.getAs(item)).toMap

        var erros: Seq[Int] = Seq()

        erros = erros ++ HisBusiness.AttrDtAtualBase(values)
        erros = erros ++ HisBusiness.AttrNrRemessa(values)
        // An empty list becomes null so the where below discards the row; a row passing both
        // checks produces no error row.
        erros = if (!erros.isEmpty) erros else null

        (values.getStr("id_rss_his"), "", "", "DocR366", erros)
      }
    )

    erros_seq
      .toDF("id_rss_his_erro", "id_rss_cli_erro", "id_rss_opr_erro", "tag_erro", "cod_ocr_erro")
      .where(col("cod_ocr_erro").isNotNull)
  }

  def joinErros(df: DataFrame, erros: DataFrame): DataFrame =
    // The left join keeps every input row, and rows without errors get a null cod_ocr_erro, which
    // splitDF treats as valid.
    df.join(erros, df.col("id_rss_his") === erros.col("id_rss_his_erro"), "left")

  def splitDF(df: DataFrame): (DataFrame, DataFrame) = 
  {
    // explode gives one output row per code, so a row with two codes becomes two rows, each with
    // one cod_ocr.
    val df_invalid = df.where(col("cod_ocr_erro").isNotNull)
      .select(col("*"), functions.explode(col("cod_ocr_erro")).as("cod_ocr"))
      .drop(invalid_drop)

    val df_valid = df.where(col("cod_ocr_erro").isNull)
      .drop(valid_drop)

    (df_invalid, df_valid)
  }
}
