/*
 * Checks operation-level fields with five OprBusiness rules and emits rows tagged "Op" that carry
 * the historical, client and operation ids. It uses the same five-column error layout as the
 * "DocR366" and "Cli" errors. The filter methods take a combined error frame holding these tags
 * and keep or select source rows by matching each tag on its own id level.
 */
package org.velratix.cadastropositivo.bacen.service

import org.apache.spark.sql.functions.{broadcast, col, concat_ws}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.velratix.cadastropositivo.bacen.business.OprBusiness._
import org.velratix.cadastropositivo.bacen.utils.MapUtils._
import org.velratix.cadastropositivo.bacen.utils.DataframeUtils._

class OprService(spark: SparkSession) extends Serializable {

  import spark.sqlContext.implicits._

  val fields = Array("tip_cli", "det_cli", "num_ctr", "dat_ctr", "dat_vct_opr",
    "id_rss_his", "id_rss_cli", "id_rss_opr", "dat_rss", "dat_prx_pcl", "mdl_opr", "dat_atu_bas")

  val valid_drop = List(
    "id_rss_his_erro",
    "id_rss_cli_erro",
    "id_rss_opr_erro",
    "cod_ocr_erro",
    "tag_erro")

  /**
   * tag_erro and cod_ocr_erro are kept so invalid output shows which level failed and its codes.
   */
  val invalid_drop = List(
    "id_rss_his_erro",
    "id_rss_cli_erro",
    "id_rss_opr_erro")

  def getErrors(df: DataFrame): DataFrame = {
    df.map(row => {
      val values = fields.map(item => item -> row.getAs(item)).toMap
      var erros = Seq[Int]()
      erros = erros ++ AttrDetCli(values)
      erros = erros ++ AttrDtVencOp(values)
      erros = erros ++ AttrContrt(values)
      erros = erros ++ AttrDtContr(values)
      erros = erros ++ AttrDtaProxParcela(values)
      // Null marks a row with no errors, and the following where removes it.
      erros = if (!erros.isEmpty) erros else null
      (values.getStr("id_rss_his"), values.getStr("id_rss_cli"), values.getStr("id_rss_opr"), "Op", erros)
    })
      .toDF("id_rss_his_erro", "id_rss_cli_erro", "id_rss_opr_erro", "tag_erro", "cod_ocr_erro")
      .where(col("cod_ocr_erro").isNotNull)
  }

  def filterErrors(df: DataFrame, df_erros: DataFrame) : DataFrame =
  {
    // Only the "DocR366" and "Cli" tags are applied here, using the DataframeUtils anti-join
    // extension.
    df
      .leftAntiJoin(df_erros.filter("tag_erro = 'DocR366'"), List("id_rss_his"), suffix="_erro")
      .leftAntiJoin(df_erros.filter("tag_erro = 'Cli'"), List("id_rss_his", "id_rss_cli"), suffix="_erro")
  }

  def filterValid(df: DataFrame, erros: DataFrame): DataFrame = {
    // A row survives only if none of its three ids has an error at the matching level; broadcast
    // hints that the filtered error frames are shipped whole to each executor.
    df
      .join(broadcast(erros.filter(erros("tag_erro") === "DocR366")),
        df("id_rss_his") === erros("id_rss_his_erro"), "leftanti")
      .join(broadcast(erros.filter(erros("tag_erro") === "Cli")), df("id_rss_cli") === erros("id_rss_cli_erro"), "leftanti")
      .join(broadcast(erros.filter(erros("tag_erro") === "Op")), df("id_rss_opr") === erros("id_rss_opr_erro"), "leftanti")
      .drop(valid_drop)
  }

  def filterInvalid(df: DataFrame, erros: DataFrame): DataFrame = {

    // A single "DocR366" error matches every source row sharing that id_rss_his, so three
    // operations under one id give three invalid rows.
    val df_his = erros.filter(erros("tag_erro") === "DocR366")
      .join(df, df("id_rss_his") === erros("id_rss_his_erro"), "left")

    val df_cli = erros.filter(erros("tag_erro") === "Cli")
      .join(df, df("id_rss_cli") === erros("id_rss_cli_erro"), "left")

    val df_opr = erros.filter(erros("tag_erro") === "Op")
      .join(df, col("id_rss_opr") === col("id_rss_opr_erro"), "left")

    // Error rows with no matching source row have null source columns and are removed by the
    // id_rss_his filter. concat_ws then flattens the code array, turning [2,5] into "2,5".
    df_his
      .unionByName(df_cli)
      .unionByName(df_opr)
      .filter(col("id_rss_his").isNotNull)
      .withColumn("cod_ocr_erro", concat_ws(",", col("cod_ocr_erro")))
      .drop(invalid_drop)
  }
}
