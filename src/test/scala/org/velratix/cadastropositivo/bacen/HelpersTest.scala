/*
 * Checks three small helpers with fixed inputs: the repartition factor derived from a byte size,
 * the split of a remessa argument into number and date by both drivers, and the mapping from layer
 * and mode flags to load-type ids in FlowService. The FlowService is built with a null session, so
 * these assertions also show that getIdTipCga needs no session for any of the flag combinations
 * tried.
 */
package org.velratix.cadastropositivo.bacen

import org.apache.hadoop.conf.Configuration
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.velratix.cadastropositivo.bacen.constants.CommonConstants._
import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants._
import org.velratix.cadastropositivo.bacen.driver.{BaseBatch, RemessaBatch}
import org.velratix.cadastropositivo.bacen.service.FlowService
import org.velratix.cadastropositivo.bacen.utils.CommonUtils

class HelpersTest {

  @Test def repartitionFactorIsTheBlockCountOfTheSize(): Unit = {
    val mb = 1024L * 1024
    // 300 MB gives 3 and 128 MB gives 1, the results of rounding up over a 128 MB block; a size of
    // 0 still gives 1, never 0.
    assertEquals(3, CommonUtils.getRepartitionFactor(300 * mb))
    assertEquals(1, CommonUtils.getRepartitionFactor(128 * mb))
    assertEquals(1, CommonUtils.getRepartitionFactor(0))
    val conf = new Configuration(false)
    conf.set("dfs.blocksize", (64 * mb).toString)
    // With dfs.blocksize set to 64 MB in the passed configuration, 300 MB rounds up from 4.69 to
    // 5, so the block size comes from that configuration.
    assertEquals(5, CommonUtils.getRepartitionFactor(300 * mb, conf))
  }

  @Test def driversSplitTheRemessaArgument(): Unit = {
    for (init <- Seq[String => (Long, String)](BaseBatch.init, RemessaBatch.init)) {
      // The first three characters are the number and the rest the date: 12320230101 gives 123 and
      // 20230101, while a bare date or a non-digit in the number gives (0, "").
      assertEquals((123L, "20230101"), init("12320230101"))
      assertEquals((0L, ""), init("20230101"))
      assertEquals((0L, ""), init("1x320230101"))
    }
  }

  @Test def loadTypeOfEachLayerAndMode(): Unit = {
    val flow = new FlowService(null, 1, "20230101")
    val ids = for (layer <- Seq(FLAG_HTRC, FLAG_CLTN, FLAG_OPRC, FLAG_GRNT); mode <- Seq(FLAG_VLDO, FLAG_IVLD))
      yield flow.getIdTipCga(layer, mode)
    assertEquals(Seq(ID_TIP_CGA_HTRC_VLDO, ID_TIP_CGA_HTRC_IVLD, ID_TIP_CGA_CLTN_VLDO, ID_TIP_CGA_CLTN_IVLD,
      ID_TIP_CGA_OPRC_VLDO, ID_TIP_CGA_OPRC_IVLD, ID_TIP_CGA_GRNT_VLDO, ID_TIP_CGA_GRNT_IVLD), ids)
    assertEquals(ID_TIP_CGA_OCR_ERROS, flow.getIdTipCga(FLAG_ERRO))
    assertEquals(ID_TIP_CGA_CLTN_VLDO, flow.getIdTipCga("CLTN", "VLDO"))
    // The layer flags need a mode, so FLAG_CLTN alone throws MatchError, while FLAG_ERRO maps on
    // its own; plain "CLTN" and "VLDO" select the same id as the flag pair.
    assertThrows(classOf[MatchError], () => flow.getIdTipCga(FLAG_CLTN))
  }
}
