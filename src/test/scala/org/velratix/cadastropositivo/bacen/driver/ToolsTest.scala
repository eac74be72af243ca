/*
 * Runs three driver entry points against local paths and checks what they print or write:
 * LogsBatch's listing of a control CSV and an SPC log entry, the partition and step lines Sandbox
 * prints, and the parquet copies Sandbox2 makes of a client sample.
 */
package org.velratix.cadastropositivo.bacen.driver

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.velratix.cadastropositivo.bacen.TestSupport._
import org.velratix.cadastropositivo.bacen.config.LocalEnv

class ToolsTest {
  import spark.implicits._

  @Test def logsBatchPrintsTheControlFilesWithoutTheRemessaAndTheLogFiles(): Unit = {
    reset()
    val ctl = Paths.get("/logs/bacen-scr/ctl_cga/tools-test.csv")
    Files.createDirectories(ctl.getParent)
    Files.write(ctl, "num_rss,dat_rss,des_cga,qtd\n123,20230715,CARGA DE TESTE,42\n".getBytes(StandardCharsets.UTF_8))
    LocalEnv.log("BATCH", "Bacen-SCR-Base", "INICIO", "entrada de teste", "arquivo.xml", "local", spark)

    // The finally deletes the control CSV even when LogsBatch throws, so it cannot reach later
    // runs.
    val out = try stdout(LogsBatch.main(Array())) finally Files.delete(ctl)

    assertTrue(out.contains("CARGA DE TESTE") && out.contains("42"), out)
    // The num_rss header and the row's dat_rss value must be absent, while des_cga and qtd are
    // shown.
    assertFalse(out.contains("num_rss") || out.contains("20230715"), out)
    assertTrue(out.contains("entrada de teste") && out.contains("arquivo.xml"), out)
  }

  @Test def sandboxRunsItsFlowAndStepSequenceToTheEnd(): Unit = {
    val out = stdout(Sandbox.main(Array()))

    val recovered = "Iniciando de particao: (\\d+)".r.findAllMatchIn(out).map(_.group(1)).toSeq
    val steps = "Inciciando de step: (\\d+)".r.findAllMatchIn(out).map(_.group(1)).toSeq
    // Matched in order, partitions 0 and 1 each run steps 1 to 7, and partition 2 shows only step
    // 1.
    assertEquals(Seq.fill(7)("0") ++ Seq.fill(7)("1") :+ "2", recovered)
    assertEquals(Seq(1, 2, 3, 4, 5, 6, 7, 1, 2, 3, 4, 5, 6, 7, 1).map(_.toString), steps)
  }

  @Test def sandbox2RepartitionsTheClientSample(): Unit = {
    val base = "/storage/parquet/cadpos/bcen/"
    // Old output goes first because Spark's default save mode fails on an existing path; the
    // sample holds doc1 to doc6 with partition__id 1,0,1,0,1,0.
    Seq("cltn", "cltn-1", "cltn-2").foreach(dir => delete(base + dir))
    (1 to 6).map(i => (s"doc$i", i % 2)).toDF("doc_cli", "partition__id").write.parquet(base + "cltn")

    Sandbox2.main(Array())

    assertTrue(exists(base + "cltn-1/num_dat_rss=656315020230918/partition__id=1"))
    assertEquals(6L, count(base + "cltn-1"))
    val second = spark.read.parquet(base + "cltn-2")
    assertEquals(6L, second.where($"num_dat_rss" === 256314020230306L).count())
    assertTrue(second.select("seq_rss").as[Long].collect().forall(Set(1L, 2L, 3L)))
  }
}
