/*
 * Validates client records. addColumns tags each row with how many rows share its document and
 * client type. Each Attr method takes one row as a column-name map and returns the error codes it
 * triggers, or an empty sequence when the row passes. AttrCd reads "index", so rows must go
 * through addColumns first.
 */
package org.velratix.cadastropositivo.bacen.business

import org.apache.spark.sql.expressions._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.DataFrame
import org.velratix.cadastropositivo.bacen.constants.OcrConstants
import org.velratix.cadastropositivo.bacen.utils.MapUtils.MapMethods
import org.velratix.cadastropositivo.bacen.utils.ValidateUtils

object CliBusiness {

// "index" counts how many rows share the same document and client type
def addColumns(df: DataFrame): DataFrame = {
  df
    .withColumn("index",
    count("doc_cli")
      .over(Window.partitionBy("doc_cli", "tip_cli")))
}

def AttrTp(row: Map[String, Any]): Seq[Int] = {
  var erros: Seq[Int] = Seq()

  // Only client types 1 and 2 are accepted; any other value yields a single invalid-type code.
  if(row.getInt("tip_cli" ) == 1 || row.getInt("tip_cli" ) == 2 ){

  }else{
    erros = erros :+ OcrConstants.COD_TP_CLI_IVD
  }
  erros
}

def AttrCd(row: Map[String, Any]): Seq[Int] = {

  var erros: Seq[Int] = Seq()

  if(row.getInt("tip_cli" ) == 1 && row.getStr("doc_cli").length != 11){
    erros = erros :+ OcrConstants.COD_IDF_CLI_DIF_TIP_CLI
  }
  if(row.getInt("tip_cli" ) == 2 && row.getStr("doc_cli").length != 8){
    erros = erros :+ OcrConstants.COD_IDF_CLI_DIF_TIP_CLI
  }
  if(row.getInt("tip_cli") == 1 && !ValidateUtils.isValidCPF(row.getStr("doc_cli"))){
    erros = erros :+ OcrConstants.COD_DOC_IVD
  }
  // Every row of a duplicate group gets the code, not just the later ones: two rows sharing
  // document and type both have index 2.
  if(row.getInt("index") > 1){
    erros = erros :+ OcrConstants.COD_CLI_DUP
  }
  erros
}
}
