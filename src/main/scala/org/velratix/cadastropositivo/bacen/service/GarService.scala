/*
 * Splits guarantee records into those with and without validation errors. It uses error rows
 * tagged DocR366, Cli or Op, keyed by history, client and operation ids. joinErros attaches the
 * matching errors, filterValid drops any row hit by an error, and filterInvalid returns only the
 * hit rows with their error columns.
 */
package org.velratix.cadastropositivo.bacen.service

import org.apache.spark.sql.{DataFrame, functions}
import org.velratix.cadastropositivo.bacen.utils.DataframeUtils._

class GarService extends Serializable {

  val fields = Array(
    "tip_cli",
    "doc_cli",
    "id_rss_his",
    "id_rss_cli"
  )

  val valid_drop = List(
    "id_rss_his_erro",
    "id_rss_cli_erro",
    "id_rss_opr_erro",
    "cod_ocr_erro",
    "tag_erro"
  )

  val invalid_drop = List(
    "id_rss_his_erro",
    "id_rss_cli_erro",
    "id_rss_opr_erro"
  )

  def joinErros(df: DataFrame, erros: DataFrame): DataFrame = {
    // This left join keeps every input row. An error with an empty client id matches the whole
    // history, and one with an empty operation id matches the client. Otherwise all three ids must
    // match, and a row that matches several errors appears once per error.
    df.join(
      erros,
      (
        (
          df.col("id_rss_his") === erros.col("id_rss_his_erro")
          && erros.col("id_rss_cli_erro").equalTo("")
        ) || (
          df.col("id_rss_his") === erros.col("id_rss_his_erro")
          && df.col("id_rss_cli") === erros.col("id_rss_cli_erro")
          && erros.col("id_rss_opr_erro").equalTo("")
        ) || (
          df.col("id_rss_his") === erros.col("id_rss_his_erro")
          && df.col("id_rss_cli") === erros.col("id_rss_cli_erro")
          && df.col("id_rss_opr") === erros.col("id_rss_opr_erro")
        )
      ),
      "left"
    )
  }

  def filterValid(df: DataFrame, erros: DataFrame): DataFrame = {

    // Each anti join removes the rows hit by one tag, checking the history, client and then
    // operation id.
    df.join(functions.broadcast(erros.filter(erros("tag_erro") === "DocR366")), df("id_rss_his") === erros("id_rss_his_erro"), "leftanti")
      .join(functions.broadcast(erros.filter(erros("tag_erro") === "Cli")), df("id_rss_cli") === erros("id_rss_cli_erro"), "leftanti")
      .join(functions.broadcast(erros.filter(erros("tag_erro") === "Op")), df("id_rss_opr") === erros("id_rss_opr_erro"), "leftanti")
      .drop(valid_drop)

  }

  def filterInvalid(df: DataFrame, erros: DataFrame): DataFrame = {

    val df_his = erros.filter(erros("tag_erro") === "DocR366")
      .join(df, df("id_rss_his") === erros("id_rss_his_erro"), "left")

    val df_cli = erros.filter(erros("tag_erro") === "Cli")
      .join(df, df("id_rss_cli") === erros("id_rss_cli_erro"), "left")

    val df_opr = erros.filter(erros("tag_erro") === "Op")
      .join(df, functions.col("id_rss_opr") === functions.col("id_rss_opr_erro"), "left")

    // concat_ws joins each code list into one comma-separated string.
    df_his
      .unionByName(df_cli)
      .unionByName(df_opr)
      .filter(functions.col("id_rss_his").isNotNull)
      .withColumn(
        "cod_ocr_erro",
        functions.concat_ws(",", functions.col("cod_ocr_erro"))
      ) drop (invalid_drop)

  }
}
