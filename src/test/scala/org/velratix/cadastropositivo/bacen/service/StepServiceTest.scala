/*
 * Checks where StepService.recoverStep resumes a remessa dated 20230715, on a Delta control table
 * that Registrar creates after reset(). FlowService writes the rows, and in these cases each
 * partition call moves the recovered step on by one.
 */
package org.velratix.cadastropositivo.bacen.service

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.velratix.cadastropositivo.bacen.TestSupport._
import org.velratix.cadastropositivo.bacen.config.LocalEnv
import org.velratix.cadastropositivo.bacen.constants.CommonConstants._
import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants.ID_ETP_GERA_PARQUET
import registrar.Registrar

class StepServiceTest {

  def recovered(num_rss: Long): StepService = {
    val step = new StepService(spark, num_rss, "20230715")
    step.recoverStep()
    step
  }

  @Test def withoutItsNineRowsARemessaStartsOverAndOpensThem(): Unit = {
    reset()
    Registrar.createTable(spark, LocalEnv.TABELA_DELTALAKE)

    val step = recovered(600)

    assertEquals((0L, 1), (step.particao, step.step))
    // With no rows for the remessa, recovery opens nine ID_ETP_GERA_PARQUET rows.
    assertEquals(9L, flow(600, ID_ETP_GERA_PARQUET).count())
  }

  @Test def resumesFromTheLowestPartitionThenTheLowestStep(): Unit = {
    reset()
    Registrar.createTable(spark, LocalEnv.TABELA_DELTALAKE)
    val flow = new FlowService(spark, 601, "20230715")
    flow.init()
    flow.partition("INSERT CLIENTE TRUSTED", FLAG_CLTN, FLAG_VLDO, 7)
    flow.partition("INSERT CLIENTE GARBAGE", FLAG_CLTN, FLAG_IVLD, 2)

    val step = recovered(601)
    // Two rows are in partition 0, so recovery continues at step 3 and keeps the client counts 7
    // and 2.
    assertEquals((0L, 3, 7L, 2L), (step.particao, step.step, step.qtd_vld_cli, step.qtd_ivd_cli))

    val steps = Seq(("INSERT OPERACAO TRUSTED", FLAG_OPRC, FLAG_VLDO), ("INSERT OPERACAO GARBAGE", FLAG_OPRC, FLAG_IVLD),
      ("INSERT GARANTIA TRUSTED", FLAG_GRNT, FLAG_VLDO), ("INSERT GARANTIA GARBAGE", FLAG_GRNT, FLAG_IVLD))
    steps.foreach { case (des, layer, mode) => flow.partition(des, layer, mode) }
    flow.partition("INSERT OCORRENCIAS ERROS", FLAG_ERRO, qtd = 4)
    flow.setNumParticao(1)
    (Seq(("INSERT CLIENTE TRUSTED", FLAG_CLTN, FLAG_VLDO), ("INSERT CLIENTE GARBAGE", FLAG_CLTN, FLAG_IVLD)) ++ steps)
      .foreach { case (des, layer, mode) => flow.partition(des, layer, mode) }

    val resumed = recovered(601)
    // Partition 0 has seven rows and partition 1 has six, lacking the errors row, so work resumes
    // at partition 1, step 7; the 4 comes from partition 0's errors row.
    assertEquals((1L, 7, 4L), (resumed.particao, resumed.step, resumed.qtd_erros))
  }
}
