/*
 * Finds the most recently started shipment at the Oracle stage that is still open and hands it to
 * InsertOracleService. It then closes the matching flow-control rows with the current timestamp. A
 * row counts as open when its end date is null or falls on 1970-01-01. When nothing is open, init
 * returns (0, "") and main does nothing. Failures are logged with an error status under the
 * shipment key and rethrown so the job ends in error.
 */
package org.velratix.cadastropositivo.bacen.driver

import org.apache.commons.lang3.exception.ExceptionUtils
import org.apache.spark.sql.functions.{col, to_date}
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader
import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants.{ID_ETP_ORACLE, ID_PLN_EXE}
import org.velratix.cadastropositivo.bacen.service.InsertOracleService
import org.velratix.cadastropositivo.bacen.utils.{CommonUtils, LoggerUtils, SparkUtils}
import org.velratix.cadastropositivo.bacen.utils.LoggerUtils.console
import org.velratix.spclog.enums.StatusProcessamento.FIM_ERRO

object InsertOracleBatch{
  def main(args : Array[String]) {
    val session = SparkUtils.getSession(SparkUtils.getConf("insert-oracle-scr"))

    val (numRss: Long, datRss: String) = init(session)

    // The guard here tests the number rather than the date; the empty sentinel carries 0.
    if(numRss != 0){
      try{
        val oracleService = new InsertOracleService(session)
        // Both num_rss and dat_rss must be set before process is called.
        oracleService.num_rss = numRss
        oracleService.dat_rss = datRss

        oracleService.process()

        finish(session)

        console("FIM PROCESSAMENTO - SUCESSO")
      }catch {
        case e: Throwable =>{
          console(s"Erro: ${e.getMessage}", "ERROR")
          LoggerUtils.log(session, s"Erro ao inserir remessa no oracle: ${e.getMessage}", s"Remessa: ${numRss}${datRss}", FIM_ERRO.getValue)
          println(ExceptionUtils.getStackTrace(e))

          throw new Exception("Job finalizado com erro.")
        }
      }

    }
  }

  def init(sparkSession: SparkSession): (Long, String) = {
    val df: DataFrame =  EnvLoader
      .get()
      .flowSelect(sparkSession)
      .where(col("id_pln_exe") === ID_PLN_EXE && col("id_etp") === ID_ETP_ORACLE && (col("dat_fim_prt").isNull || to_date(col("dat_fim_prt")).equalTo("1970-01-01")))
      .orderBy(col("dat_ini_prt").desc)
      .limit(1)

    if(df.rdd.isEmpty()){
      console("Nao existem remessas a serem processadas! - FIM PROCESSAMENTO")
      return (0, "")
    }
    val row: Row = df.head

    (row.getAs[Any]("num_rss").toString.toLong, row.getAs[Any]("dat_rss").toString)
  }

  def finish(spark: SparkSession): Unit = {
    val ctlPlnExe = EnvLoader
      .get()
      .flowSelect(spark)
      .where(col("id_pln_exe") === ID_PLN_EXE && col("id_etp") === ID_ETP_ORACLE && (col("dat_fim_prt").isNull || to_date(col("dat_fim_prt")).equalTo("1970-01-01")))

    LoggerUtils.flowFinish(ctlPlnExe, CommonUtils.getDateTimestamp)
  }
}
