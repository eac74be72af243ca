/*
 * Validates operation rows. addColumns casts the four date columns to dates. Each Attr method
 * takes one row as a column-name map and returns the error codes it triggers, or an empty sequence
 * when the row passes.
 */
package org.velratix.cadastropositivo.bacen.business

import org.apache.spark.sql.DataFrame
import org.velratix.cadastropositivo.bacen.constants.OcrConstants
import org.velratix.cadastropositivo.bacen.utils.DataframeUtils.DataframeMethods
import org.velratix.cadastropositivo.bacen.utils.MapUtils.MapMethods
import org.velratix.cadastropositivo.bacen.utils.ValidateUtils
import org.velratix.cadastropositivo.bacen.utils.ValidateUtils.{diffDate}

object OprBusiness {

def addColumns(df: DataFrame): DataFrame = {
  df
    .castToDate("dat_ctr", "dat_vct_opr", "dat_prx_pcl", "dat_atu_bas")
}

def AttrDetCli(row: Map[String, Any]): Seq[Int] = {

  var erros: Seq[Int] = Seq()

  // Type 1 rows must leave det_cli empty, while type 2 rows need a valid CNPJ there.
  if(row.getInt("tip_cli") == 1 && row.getStr("det_cli") != ""){
    erros = erros :+ OcrConstants.COD_IDF_CLI_DIF_TIP_CLI
  }
  if(row.getInt("tip_cli") == 2 && row.getStr("det_cli") == ""){
    erros = erros :+ OcrConstants.COD_DOC_IVD
  }
  // This runs even after the empty check above, so a type 2 row can collect the same code from
  // both checks.
  if(row.getInt("tip_cli") == 2 && !ValidateUtils.isValidCNPJ(row.getStr("det_cli"))){
    erros = erros :+ OcrConstants.COD_DOC_IVD
  }
  erros

}

def AttrDtVencOp(row: Map[String, Any]): Seq[Int] = {

  var erros: Seq[Int] = Seq()

  // Missing dates skip the check entirely. Only dat_vct_opr is validated here; dat_ctr is
  // validated in AttrDtContr.
  if(row.getStr("dat_ctr") != "" && row.getStr("dat_vct_opr") != ""){
    if(ValidateUtils.isValidDate(row.getStr("dat_vct_opr"))){
      if(diffDate(row.getStr("dat_ctr"), row.getStr("dat_vct_opr")) < 0){
        erros = erros :+ OcrConstants.COD_DAT_VCT_OPR_IVD
      }
    }else{
      erros = erros :+ OcrConstants.COD_DAT_VCT_OPR_IVD
    }
  }
  erros

}

def AttrContrt(row: Map[String, Any]): Seq[Int] = {

  var erros: Seq[Int] = Seq()

  // Contract numbers longer than 40 characters are rejected; exactly 40 passes.
  if(row.getStr("num_ctr").length > 40){
    erros = erros :+ OcrConstants.COD_NUM_CTR_IVD
  }
  erros
}

def AttrDtContr(row: Map[String, Any]): Seq[Int] = {

  var erros: Seq[Int] = Seq()

  // An invalid dat_ctr and a failed date comparison can each add the same code, so it may appear
  // twice.
  if(!ValidateUtils.isValidDate(row.getStr("dat_ctr"))){
    erros = erros :+ OcrConstants.COD_DAT_CTR_IVD
  }
  if(row.getStr("dat_atu_bas") != "" && row.getStr("dat_ctr") != ""){
    if(diffDate(row.getStr("dat_ctr"), row.getStr("dat_atu_bas") ) < 0){
      erros = erros :+ OcrConstants.COD_DAT_CTR_IVD
    }
  }
  erros
}

def AttrDtaProxParcela(row: Map[String, Any]): Seq[Int] = {

  var erros: Seq[Int] = Seq()

  // Same structure as AttrDtVencOp, applied to the next-instalment date.
  if(row.getStr("dat_ctr") != "" && row.getStr("dat_prx_pcl") != ""){
    if(ValidateUtils.isValidDate(row.getStr("dat_prx_pcl"))){
      if(diffDate(row.getStr("dat_ctr"), row.getStr("dat_prx_pcl")) < 0){
        erros = erros :+ OcrConstants.COD_DAT_PRX_PCL_IVD
      }
    }else{
      erros = erros :+ OcrConstants.COD_DAT_PRX_PCL_IVD
    }
  }
  erros

}

}
