/*
 * Picks the next pending shipment from the flow-control table and runs it through ScrService,
 * first process and then finish. init(session) returns the lowest-numbered shipment at the
 * validation stage with no end date, or (0, "") when there is none. main skips all work when the
 * date is empty. Any failure is printed with its stack trace, logged with an error status under
 * the shipment key, and then rethrown so the job ends in error.
 */
package org.velratix.cadastropositivo.bacen.driver

import org.apache.commons.lang3.exception.ExceptionUtils
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader
import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants.ID_ETP_VALIDACAO
import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants.ID_PLN_EXE
import org.velratix.cadastropositivo.bacen.service.ScrService
import org.velratix.cadastropositivo.bacen.utils.{LoggerUtils, SparkUtils}
import org.velratix.cadastropositivo.bacen.utils.LoggerUtils.console
import org.velratix.spclog.enums.StatusProcessamento.FIM_ERRO

object BaseBatch {
  def main(args : Array[String]) {
    println(s"ENV = ${EnvLoader.env}")

    val session =  SparkUtils.getSession()

    val (numRss: Long, datRss: String) = init(session)

    // an empty date means there is no shipment to process
    if (datRss != "") {
      console(s"Numero remessa: $numRss")
      console(s"Data remessa: $datRss")

      try {
        val scrService = new ScrService(session, numRss, datRss)

        scrService.process()
        // finish runs only after process has returned without throwing.
        scrService.finish()

        console("FIM SUCESSO!")

      }catch {
        case e: Throwable =>{
          console(s"Erro: ${e.getMessage}", "ERROR")
          println(ExceptionUtils.getStackTrace(e))

          // The shipment key is the number and date joined together, so 42 and "12345678" give
          // "4212345678".
          LoggerUtils.log(session, s"Erro ao processar remessa: ${e.getMessage}", s"Remessa: ${numRss}${datRss}", FIM_ERRO.getValue)

          throw new Exception("Job finalizado com erro.")
        }
      }
    }
  }

  // the last 8 characters are the shipment date, the rest is the shipment number
  def init(arg: String): (Long, String) = {
    try {
      // An input of 8 characters or fewer fails here and returns (0, ""): a shorter one gives a
      // negative end index, and exactly 8 leaves an empty number that toLong rejects. For example,
      // "4212345678" yields (42, "12345678").
      val numRss = arg.substring(0, arg.length - 8).toLong
      val datRss = arg.takeRight(8)
      return (numRss, datRss)
    } catch {
      case e: Throwable =>{
        println("Parametro de numero e data de remessa invalido!")
        console(s"Erro: ${e.getMessage}", "ERROR")
        return (0, "")
      }
    }
  }

  def init(sparkSession: SparkSession): (Long, String) = {
    val df: DataFrame =  EnvLoader
      .get()
      .flowSelect(sparkSession)
      .where(col("id_pln_exe") === ID_PLN_EXE && col("id_etp") === ID_ETP_VALIDACAO && col("dat_fim_prt").isNull)
      .orderBy(col("num_rss").asc)
      .limit(1)

    // This returns the same (0, "") sentinel as the invalid-argument path, so main's empty-date
    // check covers both cases.
    if(df.rdd.isEmpty()){
      console("Nao existem remessas a serem processadas! - FIM PROCESSAMENTO")
      return (0, "")
    }
    val row: Row = df.head

    (row.getAs[Any]("num_rss").toString.toLong, row.getAs[Any]("dat_rss").toString)
  }

}
