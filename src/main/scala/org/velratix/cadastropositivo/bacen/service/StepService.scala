/*
 * Tracks a step number from 1 to maxStep, one per load type, plus a partition number and per-type
 * quantities for a single num_rss/dat_rss pair. recoverStep reads the control rows for the
 * Parquet-generation stage. With fewer than 9 rows it restarts the flow at partition 0. Otherwise
 * it resumes at the earliest partition and step pair and reloads the quantities. Callers then move
 * forward with next and test the position with eq and gt.
 */
package org.velratix.cadastropositivo.bacen.service

import org.apache.spark.sql.functions.{col, lit, when}
import org.apache.spark.sql.{Column, DataFrame, SparkSession}
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader
import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants._

class StepService(spark: SparkSession, num_rss: Long, dat_rss: String) extends Serializable {

  import spark.implicits._

  lazy val flow = new FlowService(spark, num_rss, dat_rss)

  var maxStep = 7
  var particao = 0L
  var step = 1

  var qtd_ivd_cli: Long = 0
  var qtd_vld_cli: Long = 0
  var qtd_ivd_opr: Long = 0
  var qtd_vld_opr: Long = 0
  var qtd_ivd_gar: Long = 0
  var qtd_vld_gar: Long = 0
  var qtd_erros: Long = 0

  def next(n: Int = 1) = {
    // Past maxStep the step wraps to 1 instead of clamping: step 6 with n 2 gives 8 > 7, so 1;
    // step 7 with n 1 also gives 1.
    step = if (step + n > maxStep) 1 else step + n
  }

  def eq(i: Int): Boolean = step == i

  def gt(i: Int): Boolean = step > i

  // Maps a load type id to its processing step number
  def getStep(col: Column): Column = {
    // An id matching none of the seven constants yields null, which recoverStep filters out.
    when(col equalTo ID_TIP_CGA_CLTN_VLDO, lit(1))
      .when(col equalTo ID_TIP_CGA_CLTN_IVLD, lit(2))
      .when(col equalTo ID_TIP_CGA_OPRC_VLDO, lit(3))
      .when(col equalTo ID_TIP_CGA_OPRC_IVLD, lit(4))
      .when(col equalTo ID_TIP_CGA_GRNT_VLDO, lit(5))
      .when(col equalTo ID_TIP_CGA_GRNT_IVLD, lit(6))
      .when(col equalTo ID_TIP_CGA_OCR_ERROS, lit(7))

  }

  def recoverStep(): Unit = {
    val ctl = EnvLoader.get().flowSelect(spark)
      .where(
        col("id_pln_exe") === ID_PLN_EXE &&
          col("id_etp") === ID_ETP_GERA_PARQUET &&
          col("num_rss") === num_rss &&
          col("dat_rss") === dat_rss
      )
    // No control rows, or fewer than 9, count as nothing to resume, so the flow starts fresh.
    if (ctl.rdd.isEmpty || ctl.count() < 9) {
      flow.setNumParticao(0)
      flow.init()
    } else {

      ctl.show(false)

      // Ascending partition, then step, so head is the earliest pair: rows (2,5) and (1,6) give
      // partition 1, step 6.
      val handle = ctl
        .withColumn("step", getStep(col("id_tip_cga")))
        .select("num_particao", "step")
        .where(col("step").isNotNull)
        .orderBy(col("num_particao").asc, col("step").asc)
        .head

      qtd_ivd_cli = getQtd(ctl, ID_TIP_CGA_CLTN_IVLD)
      qtd_vld_cli = getQtd(ctl, ID_TIP_CGA_CLTN_VLDO)
      qtd_ivd_opr = getQtd(ctl, ID_TIP_CGA_OPRC_IVLD)
      qtd_vld_opr = getQtd(ctl, ID_TIP_CGA_OPRC_VLDO)
      qtd_ivd_gar = getQtd(ctl, ID_TIP_CGA_GRNT_IVLD)
      qtd_vld_gar = getQtd(ctl, ID_TIP_CGA_GRNT_VLDO)
      qtd_erros = getQtd(ctl, ID_TIP_CGA_OCR_ERROS)

      step = handle.getAs("step").toString.toInt

      // A null partition is read as 0.
      particao = if (handle.getAs("num_particao") == null) {
        0
      } else {
        handle.getAs("num_particao").toString.toLong
      }
    }
  }

  /**
   * Returns qtd from the first row of that load type; head fails when the type has no row.
   */
  def getQtd(df: DataFrame, id_tip_cga: Long): Long = {
    df.where(col("id_tip_cga") === id_tip_cga)
      .select("qtd")
      .head
      .getAs("qtd")
      .toString
      .toLong
  }

}
