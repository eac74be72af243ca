/*
 * Runs one job for the oldest pending remittance. It reads the remittance number and date from the
 * control table, then has ScrService list, process and finish its files, optionally purging them
 * afterwards. Having nothing pending ends the job quietly, while any failure is logged and
 * rethrown as a generic exception.
 */
package org.velratix.cadastropositivo.bacen.driver

import org.apache.commons.lang3.exception.ExceptionUtils
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{Row, SparkSession}
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader
import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants
import org.velratix.cadastropositivo.bacen.service.ScrService
import org.velratix.cadastropositivo.bacen.utils._

object RemessaBatch {

  def main(args: Array[String]): Unit = {
    println("ENV = " + EnvLoader.env)
    val session  = SparkUtils.getSession()
    val (num_rss, dat_rss) = init(session)
    
    // An empty date means nothing is pending, so the job stops without error.
    if(dat_rss == "") return
    
    LoggerUtils.console("Numero remessa: " + num_rss)
    LoggerUtils.console("Data remessa: " + dat_rss)

    try {
      val scr_service = new ScrService(session, num_rss, dat_rss)
      val files = scr_service.getFiles

      // A remittance the service marks invalid skips all processing but still ends normally.
      if(!scr_service.rss_invalid) {
        LoggerUtils.console("Arquivos que serao processados:")
        files.show(false)

        scr_service.processFiles(files)
        scr_service.finish()

        // Only the second argument is checked for purge.
        if(args.length > 1 && args(1) == "purge") {
          scr_service.clearFiles()
        }

        LoggerUtils.console("FIM SUCESSO!")
      }
    } catch {
      case e: Throwable => {
        LoggerUtils.console(s"Erro: ${e.getMessage}", level = "ERROR")
        println(ExceptionUtils.getStackTrace(e))
        throw new Exception("Job finalizado com erro.")
      }
    }

  }

  /** Obter o numero da remessa e data a partir do argumento de entrada */
  def init(arg: String): (Long, String) = {
    // The last eight characters are the date and the rest is the number, so "12345678901" gives
    // (123, "45678901"). A non-numeric or too-short argument yields (0, "").
    try {
      (arg.substring(0,arg.length-8).toLong, arg.takeRight(8))
    } catch {
      case e: Throwable => {
        println("Parametro de numero e data de remessa invalido!")
        LoggerUtils.console(s"Erro: ${e.getMessage}", level = "ERROR")
        (0, "")
      }
    }
  }

  /** Obter o numero da remessa e data atraves da tabela de controle */
  def init(sparkSession: SparkSession): (Long, String) = {
    // Pending means the end date is null or the 1970-01-01 placeholder. The lowest num_rss is
    // taken first.
    val df = EnvLoader.get().flowSelect(sparkSession)
      .where(
        col("id_pln_exe") === FlowControlConstants.ID_PLN_EXE
          && col("id_etp") === FlowControlConstants.ID_ETP_CONTROLE
          && (to_date(col("dat_fim_prt")) === "1970-01-01" || col("dat_fim_prt").isNull)
      )
      .orderBy(col("num_rss").asc)
      .limit(1)
    df.show(false)

    if(df.rdd.isEmpty()){
      LoggerUtils.console("Nao existem remessas a serem processadas! - FIM PROCESSAMENTO")
      (0, "")
    }
    else {
      // Values are read as Any and converted through toString, so numeric or string columns both
      // work.
      val row: Row = df.head()
      (row.getAs[Any]("num_rss").toString.toLong, row.getAs[Any]("dat_rss").toString)
    }
  }
}
