/*
 * Exercises the per-row rule checks of CliBusiness, OprBusiness and HisBusiness on maps from
 * column name to value, each returning the OcrConstants codes the row breaks, empty when it
 * passes. The helpers cli, opr and his build a passing row whose fields each test overrides one or
 * two at a time, so every assertion isolates one rule.
 */
package org.velratix.cadastropositivo.bacen.business

import java.time.LocalDate

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.velratix.cadastropositivo.bacen.constants.OcrConstants._

class BusinessRulesTest {

  /**
   * index defaults to 1; the duplicate case below shows a value of 2 makes AttrCd report
   * COD_CLI_DUP for an otherwise valid document.
   */
  def cli(tip: Any, doc: String, index: Any = 1): Map[String, Any] =
    Map("tip_cli" -> tip, "doc_cli" -> doc, "index" -> index)

  @Test def clientTypeMustBeOneOrTwo(): Unit = {
    assertEquals(Seq(), CliBusiness.AttrTp(cli(1, "")) ++ CliBusiness.AttrTp(cli(2, "")))
    assertEquals(Seq(COD_TP_CLI_IVD), CliBusiness.AttrTp(cli(3, "")))
    // A null type fails the same way as an out-of-range 3.
    assertEquals(Seq(COD_TP_CLI_IVD), CliBusiness.AttrTp(cli(null, "")))
  }

  @Test def clientDocumentMatchesItsTypeAndIsUnique(): Unit = {
    assertEquals(Seq(), CliBusiness.AttrCd(cli(1, "52998224725")))
    assertEquals(Seq(), CliBusiness.AttrCd(cli(2, "11222333")))
    assertEquals(Seq(COD_DOC_IVD), CliBusiness.AttrCd(cli(1, "52998224726")))
    assertEquals(Seq(COD_IDF_CLI_DIF_TIP_CLI), CliBusiness.AttrCd(cli(2, "11222333000181")))
    // A ten-digit document with type 1 breaks both the type rule and the document rule, and the
    // codes come back in that order.
    assertEquals(Seq(COD_IDF_CLI_DIF_TIP_CLI, COD_DOC_IVD), CliBusiness.AttrCd(cli(1, "5299822472")))
    assertEquals(Seq(COD_CLI_DUP), CliBusiness.AttrCd(cli(1, "52998224725", 2)))
  }

  def opr(values: (String, Any)*): Map[String, Any] =
    // The defaults pass every operation rule: type 1 with empty detail, contract date before the
    // next-instalment and due dates, base update date after the contract; values added with ++
    // replace defaults by key.
    Map[String, Any]("tip_cli" -> 1, "det_cli" -> "", "num_ctr" -> "CTR", "dat_ctr" -> "2023-01-10",
      "dat_vct_opr" -> "2025-01-10", "dat_prx_pcl" -> "2023-08-10", "dat_atu_bas" -> "2023-07-10") ++ values

  @Test def operationDetailMatchesTheClientType(): Unit = {
    assertEquals(Seq(), OprBusiness.AttrDetCli(opr()))
    assertEquals(Seq(), OprBusiness.AttrDetCli(opr("tip_cli" -> 2, "det_cli" -> "11222333000181")))
    assertEquals(Seq(COD_IDF_CLI_DIF_TIP_CLI), OprBusiness.AttrDetCli(opr("det_cli" -> "11222333000181")))
    // Type 2 with the default empty detail gives COD_DOC_IVD, whereas type 1 accepts it.
    assertEquals(Seq(COD_DOC_IVD), OprBusiness.AttrDetCli(opr("tip_cli" -> 2)))
    assertEquals(Seq(COD_DOC_IVD), OprBusiness.AttrDetCli(opr("tip_cli" -> 2, "det_cli" -> "11222333000182")))
  }

  @Test def operationDatesFollowTheContractDate(): Unit = {
    assertEquals(Seq(), OprBusiness.AttrDtVencOp(opr()) ++ OprBusiness.AttrDtaProxParcela(opr()) ++ OprBusiness.AttrDtContr(opr()))
    assertEquals(Seq(COD_DAT_VCT_OPR_IVD), OprBusiness.AttrDtVencOp(opr("dat_vct_opr" -> "2023-01-09")))
    // An unparseable month 13 is reported with the same code as a due date before the contract,
    // but a null due date passes.
    assertEquals(Seq(COD_DAT_VCT_OPR_IVD), OprBusiness.AttrDtVencOp(opr("dat_vct_opr" -> "2023-13-01")))
    assertEquals(Seq(), OprBusiness.AttrDtVencOp(opr("dat_vct_opr" -> null)))
    assertEquals(Seq(COD_DAT_PRX_PCL_IVD), OprBusiness.AttrDtaProxParcela(opr("dat_prx_pcl" -> "2022-12-31")))
    // A contract date one day after dat_atu_bas fails, and unlike the due date a null contract
    // date fails too.
    assertEquals(Seq(COD_DAT_CTR_IVD), OprBusiness.AttrDtContr(opr("dat_ctr" -> "2023-07-11")))
    assertEquals(Seq(COD_DAT_CTR_IVD), OprBusiness.AttrDtContr(opr("dat_ctr" -> null)))
  }

  @Test def contractNumberHasAtMostFortyCharacters(): Unit = {
    // 40 characters pass and 41 fail, so the limit is inclusive.
    assertEquals(Seq(), OprBusiness.AttrContrt(opr("num_ctr" -> "x" * 40)))
    assertEquals(Seq(COD_NUM_CTR_IVD), OprBusiness.AttrContrt(opr("num_ctr" -> "x" * 41)))
  }

  def his(dat_atu_bas: String, ult_dat_ref: String = "2023-06-10"): Map[String, Any] =
    // The defaults give a previous reference of 2023-06-10 and remessa 124 following 123.
    Map("dat_atu_bas" -> dat_atu_bas, "ult_dat_ref" -> ult_dat_ref, "num_rss" -> 124L, "ult_num_rss" -> 123L)

  @Test def baseDateMovesForwardAndIsNotInTheFuture(): Unit = {
    assertEquals(Seq(), HisBusiness.AttrDtAtualBase(his("2023-07-10")))
    // A base date equal to the previous reference fails, as does one dated tomorrow further down.
    assertEquals(Seq(COD_DAT_REF_BAS_INT_IVD_DOIS), HisBusiness.AttrDtAtualBase(his("2023-06-10")))
    assertEquals(Seq(COD_DAT_REF_BAS_INT_IVD_DOIS), HisBusiness.AttrDtAtualBase(his("2023-07-10", "2023-06-10 00:00:00")))
    assertEquals(Seq(COD_DAT_REF_BAS_INT_IVD_DOIS), HisBusiness.AttrDtAtualBase(his(LocalDate.now.plusDays(1).toString)))
    // A "today" entry replaces the current date, so 2023-07-10 fails against 2023-07-09.
    assertEquals(Seq(COD_DAT_REF_BAS_INT_IVD_DOIS),
      HisBusiness.AttrDtAtualBase(his("2023-07-10") + ("today" -> "2023-07-09")))
  }

  @Test def remessaNumberDoesNotGoBack(): Unit = {
    assertEquals(Seq(), HisBusiness.AttrNrRemessa(his("2023-07-10")))
    // An equal remessa number passes and only a lower one fails.
    assertEquals(Seq(), HisBusiness.AttrNrRemessa(his("2023-07-10") + ("num_rss" -> 123L)))
    assertEquals(Seq(COD_NUM_RSS_IVD), HisBusiness.AttrNrRemessa(his("2023-07-10") + ("num_rss" -> 122L)))
  }
}
