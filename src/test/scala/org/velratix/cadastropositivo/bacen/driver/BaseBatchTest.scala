/*
 * Runs the validation stage end to end on raw parquet written through ScrService and checks where
 * each row lands: trusted, invalid, error occurrences and the per-load-type counts in the flow
 * rows. A second test calls processHis and finish directly for a base month that did not move, and
 * a third opens a remessa with no raw data to check failure handling. Each test resets the local
 * folders and opens its remessa at the validation stage before running.
 */
package org.velratix.cadastropositivo.bacen.driver

import org.apache.spark.sql.functions.{col, concat, lit}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.velratix.cadastropositivo.bacen.TestSupport._
import org.velratix.cadastropositivo.bacen.business.ScrBusiness
import org.velratix.cadastropositivo.bacen.constants.{CommonConstants => C, OcrConstants => O}
import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants._
import org.velratix.cadastropositivo.bacen.service.ScrService

class BaseBatchTest {
  import spark.implicits._

  /** Raw history of one part for the remessa, with its base month. */
  def writeHistory(service: ScrService, num_rss: Long, dat_rss: String, dat_bas: String): Unit =
    // A single history row with seq_rss 1, partitioned by num_dat_rss only, unlike the other
    // layers.
    service.write(Seq((dat_bas, 1L)).toDF("dat_bas", "seq_rss")
      .transform(ScrBusiness.addCommonColumns(1, num_rss, dat_rss, "2023-07-10")), C.PATH_REMESSA_HIS, "num_dat_rss")

  /**
   * One valid client in each partition (doc_cli % 5), a client with a bad CPF and a duplicated
   * client; one operation and one guarantee per valid client, plus an operation of client 1 whose
   * due date is before its contract date, with its guarantee.
   */
  def writeRaw(service: ScrService, num_rss: Long, dat_rss: String): Unit = {
    writeHistory(service, num_rss, dat_rss, "2023-06")
    // partition = true adds partition__id; 10000000280 mod 5 is 0 up to 10000000604 mod 5 is 4, so
    // the five valid clients fill partitions 0 to 4.
    val common = ScrBusiness.addCommonColumns(1, num_rss, dat_rss, "2023-07-10", partition = true) _
    // The sixth document is the bad CPF and the last two are copies of one document; id_rss_cli
    // runs 1 to 8 by position.
    val docs = Seq("10000000280", "10000000361", "10000000442", "10000000108", "10000000604",
      "12345678900", "39053344705", "39053344705")
    service.write(docs.zipWithIndex.map { case (doc, i) => (doc, 1L, i + 1L) }.toDF("doc_cli", "tip_cli", "id_rss_cli")
      .transform(common), C.PATH_REMESSA_CLI, "num_dat_rss", "partition__id")
    // Operations 1 to 5 belong to the valid clients; operation 9 of client 1 has due date
    // 2023-02-01 before contract date 2023-03-01.
    val ops = (1 to 5).map(i => (docs(i - 1), i.toLong, i.toLong, "2023-01-10", "2025-01-10")) :+
      ((docs.head, 1L, 9L, "2023-03-01", "2023-02-01"))
    service.write(ops.toDF("doc_cli", "id_rss_cli", "id_rss_opr", "dat_ctr", "dat_vct_opr")
      .withColumn("tip_cli", lit(1L)).withColumn("det_cli", lit("")).withColumn("mdl_opr", lit("0203"))
      .withColumn("num_ctr", concat(lit("CTR-"), col("id_rss_opr"))).withColumn("dat_prx_pcl", lit("2023-08-10"))
      .transform(common), C.PATH_REMESSA_OPR, "num_dat_rss", "partition__id")
    // Each operation gets one guarantee whose id equals the operation id, so operation 9's
    // guarantee follows it into the invalid set.
    service.write(ops.map { case (doc, cli, opr, _, _) => (doc, cli, opr, opr, "0424") }
      .toDF("doc_cli", "id_rss_cli", "id_rss_opr", "id_rss_gar", "tip_gar")
      .transform(common), C.PATH_REMESSA_GAR, "num_dat_rss", "partition__id")
  }

  @Test def validatesTheOpenRemessaIntoTrustedGarbageAndErrors(): Unit = {
    reset()
    writeRaw(new ScrService(spark, 500, "20230715"), 500, "20230715")
    open("validacao", "50020230715")

    BaseBatch.main(Array())

    val rss = "num_dat_rss=50020230715"
    val trusted = spark.read.parquet(s"${C.PATH_VALIDA}${C.FLAG_CLTN}/$rss")
    assertEquals((0 to 4).toSeq, trusted.select("partition__id").collect().map(_.getInt(0)).toSeq.sorted)
    assertEquals(Seq(5L, 5L, 1L), Seq(C.FLAG_OPRC, C.FLAG_GRNT, C.FLAG_HTRC).map(f => count(s"${C.PATH_VALIDA}$f/$rss")))
    // Three invalid clients (the bad CPF and both duplicates), one invalid operation (number 9)
    // and its guarantee.
    assertEquals(Seq(3L, 1L, 1L), Seq(C.FLAG_CLTN, C.FLAG_OPRC, C.FLAG_GRNT).map(f => count(s"${C.PATH_INVALIDA}$f/$rss")))
    // Four occurrences: one bad document, one duplicate code per copy, and one due date before the
    // contract.
    assertEquals(Seq(O.COD_DOC_IVD, O.COD_CLI_DUP, O.COD_CLI_DUP, O.COD_DAT_VCT_OPR_IVD).sorted,
      spark.read.parquet(C.PATH_ERRORS + rss).select("cod_ocr").collect().map(_.getInt(0)).toSeq.sorted)

    // Only closed GERA_PARQUET rows are read, one per load type, and history with nothing invalid
    // still gets a row with 0.
    val totals = flow(500, ID_ETP_GERA_PARQUET).where(col("dat_fim_prt").isNotNull)
      .select("id_tip_cga", "qtd").collect().map(r => r.getLong(0) -> r.getLong(1)).toMap
    assertEquals(Map(ID_TIP_CGA_HTRC_VLDO -> 1L, ID_TIP_CGA_HTRC_IVLD -> 0L, ID_TIP_CGA_CLTN_VLDO -> 5L,
      ID_TIP_CGA_CLTN_IVLD -> 3L, ID_TIP_CGA_OPRC_VLDO -> 5L, ID_TIP_CGA_OPRC_IVLD -> 1L, ID_TIP_CGA_GRNT_VLDO -> 5L,
      ID_TIP_CGA_GRNT_IVLD -> 1L, ID_TIP_CGA_OCR_ERROS -> 4L), totals)
    assertEquals(Seq(true), closed(500, ID_ETP_VALIDACAO))
    // Validation is closed and an Oracle-stage row is opened but left open for the next job.
    assertEquals(Seq(false), closed(500, ID_ETP_ORACLE))
  }

  @Test def opensNoOracleRowWhenTheBaseMonthDidNotMove(): Unit = {
    reset()
    open("validacao", "50120230715")
    val service = new ScrService(spark, 501, "20230715")
    writeHistory(service, 501, "20230715", "2023-07")

    service.processHis()
    service.finish()

    // With base month 2023-07 insertOracle stays false, and finish closes validation without
    // creating any Oracle-stage row, hence the empty sequence.
    assertFalse(service.insertOracle)
    assertEquals(Seq(true), closed(501, ID_ETP_VALIDACAO))
    assertEquals(Seq(), closed(501, ID_ETP_ORACLE))
  }

  @Test def aFailedRemessaIsLoggedWithFimErroAndTheJobFails(): Unit = {
    reset()
    open("validacao", "50220230715")

    // No raw data was written, so the run fails; the exception must still leave a FIM_ERRO entry
    // and the validation row open.
    assertThrows(classOf[Exception], () => BaseBatch.main(Array()))

    assertEquals(1L, logs().where(col("sta_apc") === "FIM_ERRO" && col("nom_arq") === "Remessa: 50220230715").count())
    assertEquals(Seq(false), closed(502, ID_ETP_VALIDACAO))
  }
}
