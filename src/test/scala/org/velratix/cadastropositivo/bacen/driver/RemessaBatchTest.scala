/*
 * Drives RemessaBatch from sample remessa folders copied from test resources under
 * PATH_REMESSA_XML. The first test opens two remessas at the control stage and expects only the
 * older, 123, to be ingested into raw parquet and validated, with "purge" removing its XML folder,
 * while 124 stays open for the next init. The second opens a remessa whose folder holds another
 * remessa's files and expects nothing written. The third calls getFiles directly for a missing
 * folder, a folder of another remessa and a matching one.
 */
package org.velratix.cadastropositivo.bacen.driver

import org.apache.hadoop.fs.{FileUtil, Path}
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.velratix.cadastropositivo.bacen.TestSupport._
import org.velratix.cadastropositivo.bacen.constants.{CommonConstants => C, OcrConstants => O}
import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants._
import org.velratix.cadastropositivo.bacen.service.ScrService

class RemessaBatchTest {

  /** Copies a sample remessa folder (test resources /remessa) under PATH_REMESSA_XML. */
  def copySample(folder: String, as: String): Unit = {
    val conf = spark.sparkContext.hadoopConfiguration
    // The resource URI becomes a Hadoop Path so FileUtil can copy between file systems; false
    // keeps the source.
    val src = new Path(getClass.getResource(s"/remessa/$folder").toURI)
    val dst = new Path(C.PATH_REMESSA_XML + as)
    FileUtil.copy(src.getFileSystem(conf), src, dst.getFileSystem(conf), dst, false, conf)
  }

  def copySample(folder: String): Unit = copySample(folder, folder)

  @Test def ingestsTheOldestOpenRemessaValidatesItAndPurgesItsFiles(): Unit = {
    reset()
    copySample("num_dat_rss=12320230715")
    copySample("num_dat_rss=12420230815")
    // 124 is opened before 123, so the choice of 123 below does not follow the order of opening.
    open("controle", "12420230815")
    open("controle", "12320230715")

    RemessaBatch.main(Array("x", "purge"))

    val rss = "num_dat_rss=12320230715"
    // Two history parts, six clients, six operations and four guarantees; six distinct client ids
    // show ids stay unique across the files.
    assertEquals(Seq(2L, 6L, 6L, 4L),
      Seq(C.PATH_REMESSA_HIS, C.PATH_REMESSA_CLI, C.PATH_REMESSA_OPR, C.PATH_REMESSA_GAR).map(p => count(p + rss)))
    assertEquals(6L, spark.read.parquet(C.PATH_REMESSA_CLI + rss).select("id_rss_cli").distinct().count())
    assertEquals(Seq(3L, 3L, 3L), Seq(C.FLAG_CLTN, C.FLAG_OPRC, C.FLAG_GRNT).map(f => count(s"${C.PATH_VALIDA}$f/$rss")))
    assertEquals(Seq(3L, 3L, 1L), Seq(C.FLAG_CLTN, C.FLAG_OPRC, C.FLAG_GRNT).map(f => count(s"${C.PATH_INVALIDA}$f/$rss")))
    assertEquals(Seq(O.COD_DOC_IVD, O.COD_CLI_DUP, O.COD_CLI_DUP, O.COD_DAT_VCT_OPR_IVD).sorted,
      spark.read.parquet(C.PATH_ERRORS + rss).select("cod_ocr").collect().map(_.getInt(0)).toSeq.sorted)

    assertEquals(Seq(true), closed(123, ID_ETP_CONTROLE))
    assertEquals(Seq(true), closed(123, ID_ETP_VALIDACAO))
    assertEquals(1L, flow(123, ID_ETP_VALIDACAO).where(col("dat_ini_prt").isNotNull).count())
    assertEquals(Seq(false), closed(123, ID_ETP_ORACLE))
    // Nine rows: valid and invalid for each of the four layers, plus errors.
    assertEquals(9L, flow(123, ID_ETP_GERA_PARQUET).count())
    assertEquals(Seq(false), closed(124, ID_ETP_CONTROLE))
    // 124 was left untouched, with no raw history written for it.
    assertFalse(exists(C.PATH_REMESSA_HIS + "num_dat_rss=12420230815"))

    assertFalse(exists(C.PATH_REMESSA_XML + rss))
    assertTrue(exists(C.PATH_REMESSA_XML + "num_dat_rss=12420230815"))
    // With 123 closed, init now picks 124.
    assertEquals((124L, "20230815"), RemessaBatch.init(spark))
  }

  @Test def aRemessaWithoutItsOwnFilesLeavesNothingWrittenAndItsRowOpen(): Unit = {
    reset()
    copySample("num_dat_rss=12420230815", "num_dat_rss=12520230915")
    open("controle", "12520230915")

    RemessaBatch.main(Array())

    // Not even the raw root folder exists, so nothing was written before the mismatch was found.
    assertFalse(exists(C.PATH_REMESSA))
    assertEquals(Seq(false), closed(125, ID_ETP_CONTROLE))
  }

  @Test def getFilesAcceptsOnlyFilesWhoseHeaderNamesTheRemessa(): Unit = {
    reset()
    val noFiles = new ScrService(spark, 126, "20231015")
    noFiles.getFiles
    // A missing folder sets rss_invalid.
    assertTrue(noFiles.rss_invalid)

    copySample("num_dat_rss=12420230815", "num_dat_rss=12520230915")
    val otherNumber = new ScrService(spark, 125, "20230915")
    otherNumber.getFiles
    // The folder exists but holds 124's files, so remessa 125 is marked invalid.
    assertTrue(otherNumber.rss_invalid)

    copySample("num_dat_rss=12320230715")
    val valid = new ScrService(spark, 123, "20230715")
    val files = valid.getFiles
    assertFalse(valid.rss_invalid)
    // The two files of remessa 123 get seq_rss 1 and 2, matching its two history rows.
    assertEquals(Seq(1, 2), files.select("seq_rss").collect().map(_.getInt(0)).toSeq.sorted)
  }
}
