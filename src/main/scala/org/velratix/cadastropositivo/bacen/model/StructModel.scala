/*
 * Builds Spark SQL schemas for two record shapes: a flat four-field header and a nested record
 * whose Op array holds operation structs, each with its own Gar array. Both are defs, so every
 * call builds a new StructType.
 */
package org.velratix.cadastropositivo.bacen.model

import org.apache.spark.sql.types._

object StructModel {

  /**
   * Header dates are typed as strings, unlike the DateType fields of the full schema, so they are
   * kept as text.
   */
  def getStructHeader = StructType(Array(StructField("_DtAtualBase", StringType), StructField("_DtBase", StringType), StructField("_NrRemessa", LongType), StructField("_Parte", LongType)))

  /**
   * _Tp occurs at two levels with different types: a string inside each Gar element and a long on
   * the top-level record.
   */
  def getStructFull = {
    StructType(Array(
      StructField("Op",
        ArrayType(
          StructType(Array(
            StructField("Gar",
              ArrayType(
                StructType(Array(
                  StructField("_Tp", StringType),
                    StructField("_Qtd", LongType)))
              )), StructField("_CNPJ", LongType),
              StructField("_DetCli", StringType),
              StructField("_DtContr", DateType),
              StructField("_DtVencOp", DateType), StructField("_DtaProxParcela", DateType),
              StructField("_Mod", StringType), StructField("_QtdParcelas", LongType), StructField("_VlrCA", DoubleType),
              StructField("_VlrCAVencer1081a1800", DoubleType), StructField("_VlrCAVencer1801a5400", DoubleType), StructField("_VlrCAVencer361a1080", DoubleType), StructField("_VlrCAVencer91a360", DoubleType),
              StructField("_VlrCAVencerAcima5400", DoubleType), StructField("_VlrCAVencerAte90", DoubleType),
              StructField("_VlrContr", DoubleType), StructField("_VlrProxParcela", DoubleType),
              StructField("_IPOC", StringType),
              StructField("_Contrt", StringType)))
          )), StructField("_Cd", StringType), StructField("_IniRelactCli", DateType),
        StructField("_Tp", LongType)))
  }

}
