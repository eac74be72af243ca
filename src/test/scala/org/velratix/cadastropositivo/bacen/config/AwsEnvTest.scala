/*
 * Checks that AwsEnv keeps flow rows as a Delta table under the mapped bucket, which locally lives
 * under /storage/s3. Two upserts on the same key leave one row holding the later qtd and both
 * timestamps, and a vacuum through ScrService afterwards must leave that row readable.
 */
package org.velratix.cadastropositivo.bacen.config

import java.nio.file.{Files, Paths}

import org.apache.spark.sql.functions.{current_timestamp, lit}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.velratix.cadastropositivo.bacen.TestSupport._
import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants._
import org.velratix.cadastropositivo.bacen.service.ScrService
import registrar.Registrar

class AwsEnvTest {
  import spark.implicits._

  @Test def flowRowsGoToTheDeltaTableInTheMappedBucket(): Unit = {
    delete(TABELA_DELTALAKE_S3)
    Registrar.createTable(spark, TABELA_DELTALAKE_S3)
    val key = Seq((ID_PLN_EXE, ID_ETP_VALIDACAO, 800L, "20230715", "PROCESSAMENTO REGRAS", ID_TIP_CGA_PARQUET))
      .toDF("id_pln_exe", "id_etp", "num_rss", "dat_rss", "des_cga", "id_tip_cga")

    // The second frame lacks dat_ini_prt, so the merge must keep the first frame's value rather
    // than null it.
    AwsEnv.flowUpsert(key.withColumn("qtd", lit(0L)).withColumn("dat_ini_prt", current_timestamp()))
    AwsEnv.flowUpsert(key.withColumn("qtd", lit(5L)).withColumn("dat_fim_prt", current_timestamp()))

    val rows = AwsEnv.flowSelect(spark).where($"num_rss" === 800L).collect()
    assertEquals(1, rows.length)
    assertEquals(5L, rows.head.getAs[Long]("qtd"))
    assertNotNull(rows.head.getAs("dat_ini_prt"))
    assertNotNull(rows.head.getAs("dat_fim_prt"))
    assertTrue(Files.isDirectory(Paths.get("/storage/s3", TABELA_DELTALAKE_S3.stripPrefix("s3://"), "_delta_log")))

    new ScrService(spark, 800, "20230715").vacuumDelta()
    // The count is over the whole table, which is 1 only because the folder was deleted at the
    // start.
    assertEquals(1L, AwsEnv.flowSelect(spark).count())
  }
}
