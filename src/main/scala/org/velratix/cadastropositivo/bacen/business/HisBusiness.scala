/*
 * Adds reference columns taken from the stored shipment history and validates each row's base-date
 * and shipment-number fields. addColumns keeps only history entries included before the input's
 * earliest dat_inc. From those it takes the highest num_rss and the latest dat_atu_bas date, and
 * writes them as the constant columns ult_num_rss and ult_dat_ref. AttrNrRemessa and
 * AttrDtAtualBase compare each row against these columns, so addColumns must run before them.
 */
package org.velratix.cadastropositivo.bacen.business

import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.velratix.cadastropositivo.bacen.constants.{CommonConstants, OcrConstants}
import org.velratix.cadastropositivo.bacen.utils.DataframeUtils.DataframeMethods
import org.velratix.cadastropositivo.bacen.utils.MapUtils.MapMethods
import org.velratix.cadastropositivo.bacen.utils.ValidateUtils
import org.velratix.cadastropositivo.bacen.utils.ValidateUtils.diffDate

import java.time.format.DateTimeFormatter
import java.time.LocalDate

object HisBusiness {

  def addColumns(spark: SparkSession)(df: DataFrame): DataFrame = {

    // head() throws on an empty DataFrame, so df must hold at least one row.
    val dat_inc = df.select("dat_inc")
      .orderBy(col("dat_inc").asc)
      .limit(1)
      .head()
      .getAs[Any](0)
      .toString

    val rowNum = spark.read
      .parquet(CommonConstants.PATH_REMESSA_HIS)
      .filter(col("dat_inc") < to_timestamp(lit(dat_inc)))
      .select("num_rss")
      .distinct()
      .orderBy(col("num_rss").desc)
      .limit(1)

    val rowDat = spark.read
      .parquet(CommonConstants.PATH_REMESSA_HIS)
      .filter(col("dat_inc") < to_timestamp(lit(dat_inc)))
      .select(to_date(col("dat_atu_bas")).as("dat_atu_bas"))
      .distinct()
      .orderBy(col("dat_atu_bas").desc)
      .limit(1)

    // defaults used when there is no previous shipment in the history
    var numRss1 = 0L
    var datRss1 = "1990-01-01"

    if(!rowNum.rdd.isEmpty()){
      numRss1 = rowNum.head().getAs[Any]("num_rss").toString.toLong
    }
    if(!rowDat.rdd.isEmpty()){
      datRss1 = rowDat.head().getAs[Any]("dat_atu_bas").toString
    }

    df
      .withColumn("ult_dat_ref", lit(datRss1))
      .withColumn("ult_num_rss", lit(numRss1))
      .withColumn("diff_dat_bas",
        months_between(
          to_date(concat(substring(col("dat_rss"), 0, 6), lit("01")), "yyyyMMdd"),
          to_date(concat(col("dat_bas"), lit("-01")), "yyyy-MM-dd")
        ).cast(DataTypes.LongType)
      )
      .castToDate("dat_atu_bas")
  }

  def AttrDtAtualBase(row: Map[String, Any]): Seq[Int] = {

    var erros: Seq[Int] = Seq()

    var today = ""

    // A non-empty "today" field in the row replaces the current system date in the check below.
    if(row.getStr("today").nonEmpty){
      today = row.getStr("today")
    }else{
      today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
    }

    if(!ValidateUtils.isValidDate(row.getStr("dat_atu_bas"))){
      erros = erros :+ OcrConstants.COD_DAT_REF_BAS_INT_IVD_DOIS
    }

    if(!ValidateUtils.isValidDate(row.getStr("ult_dat_ref"))){
      erros = erros :+ OcrConstants.COD_DAT_REF_BAS_INT_IVD_DOIS
    }

    // Dates are compared only when both parsed, so an unparseable date yields its code without any
    // diffDate call.
    if(erros.nonEmpty){
      erros
    }else{

      if(diffDate(row.getStr("ult_dat_ref"), row.getStr("dat_atu_bas")) <= 0){
        erros = erros :+ OcrConstants.COD_DAT_REF_BAS_INT_IVD_DOIS
      }
      if(diffDate(row.getStr("dat_atu_bas"), today) < 0){
        erros = erros :+ OcrConstants.COD_DAT_REF_BAS_INT_IVD_DOIS
      }
        erros
    }
  }

  def AttrNrRemessa(row: Map[String, Any]): Seq[Int] = {

    var erros: Seq[Int] = Seq()

      // A shipment number below the highest earlier one is flagged; an equal number passes. With
      // no history, the default of 0 lets every non-negative number pass.
      if(row.getLong("num_rss" ) < row.getLong("ult_num_rss")){
        erros = erros :+ OcrConstants.COD_NUM_RSS_IVD
      }
    erros
  }
}
