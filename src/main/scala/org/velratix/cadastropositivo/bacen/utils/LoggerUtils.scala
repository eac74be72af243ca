package org.velratix.cadastropositivo.bacen.utils

import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader
import org.velratix.cadastropositivo.bacen.constants.CommonConstants
import org.velratix.spclog.enums.{StatusProcessamento, TipoAplicacao}
import DataframeUtils.{DataframeMethods, SessionMethods}
import org.apache.spark.sql.functions.{lit, to_timestamp}
import StringUtils._

object LoggerUtils {
  /**
   * Imprime uma mensagem no console.
   * @param msg     Mensagem a ser impressa.
   * @param level   Nível da mensagem (INFO, ERROR, DEBUG)
   */
  def console(msg: String, level: String = "INFO"): Unit = {
    // The configured level is read on every call. A name other than ERROR, INFO or DEBUG ranks 0,
    // so only messages whose own level is also unrecognised get printed.
    val envLevelName = EnvLoader().getString("log.level").toUpperCase
    val envLevel = {
      if      (envLevelName == "ERROR") 1
      else if (envLevelName == "INFO")  2
      else if (envLevelName == "DEBUG") 3
      else                              0
    }
    val levelName = level.toUpperCase
    val msgLevel = {
      if      (levelName == "ERROR") 1
      else if (levelName == "INFO")  2
      else if (levelName == "DEBUG") 3
      else                           0
    }

    // A lower rank means a more severe message, and a message prints when its rank is at or below
    // the configured rank. For example, with log.level INFO (2), ERROR (1) and INFO (2) print but
    // DEBUG (3) does not. A message level outside the three names ranks 0 and always prints.
    if (msgLevel <= envLevel) {
      val log = "### " + level.rpad('S', 5).toUpperCase + s" ### $msg"
      println(log)
    }
  }

  /**
   * Loga o inicio de um processamento.
   * @param sparkSession  Spark Session.
   * @param desc          Descrição da mensagem.
   * @param filename      Nome do arquivo.
   * @param status        Identificador de status.
   */
  def log(sparkSession: SparkSession, desc: String = "", filename: String = "", status: String = StatusProcessamento.INICIO.getValue): Unit = {
    val envModule = EnvLoader.get()
    envModule.log(
      TipoAplicacao.BATCH.getCodigo,
      CommonConstants.APP_NAME,
      status,
      desc,
      filename,
      EnvLoader.env,
      sparkSession)
  }

  /**
   * Concluir controle de carga.
   * @param df_data    DataFrame para logar.
   * @param cnpj_fnt   Cnpj fonte.
   * @param id_pln_exe ID Plano de execução.
   * @param id_etp     ID etapa.
   * @param num_rss    Numero do lote.
   * @param dat_rss    Competencia.
   * @param id_tip_cga ID Tipo carga.
   * @param dat_ini_prt Particao inicio.
   * @param dat_fim_prt Particao fim.
   */
  def flowDF(df_data: DataFrame,
             cnpj_fnt: Long,
             id_pln_exe: Long,
             id_etp: Long,
             num_rss: Long,
             dat_rss: String,
             id_tip_cga: Long,
             dat_ini_prt: Long = -1,
             dat_fim_prt: Long = -1
            ): Unit = {

    try {
      // withColumn replaces any same-named column already in df_data, so every row gets these key
      // values. The qtd column is always 0 here.
      var df = df_data
        .withColumn("cnpj_fnt", lit(cnpj_fnt))
        .withColumn("id_pln_exe", lit(id_pln_exe))
        .withColumn("id_etp", lit(id_etp))
        .withColumn("num_rss", lit(num_rss))
        .withColumn("dat_rss", lit(dat_rss))
        .withColumn("id_tip_cga", lit(id_tip_cga))
        .withColumn("qtd", lit(0L))

      // -1 means the value was not given, so the column is not added. Any existing column of that
      // name in df_data is kept as is. A real value of -1 therefore cannot be recorded.
      if (dat_fim_prt != -1)
        df = df.withColumn("dat_fim_prt",  to_timestamp(lit(dat_fim_prt)))

      if (dat_ini_prt != -1)
        df = df.withColumn("dat_ini_prt", to_timestamp(lit(dat_ini_prt)))

      EnvLoader.get().flowUpsert(df)
    } catch {
      // This catches every Throwable, logs it and rethrows a plain Exception. The new exception
      // carries only the message text, not the original as its cause.
      case ex: Throwable =>
        console("Nao foi possivel concluir controle de carga. -> " + ex.getMessage, "ERROR")
        throw new Exception("Nao foi possivel concluir controle de carga. -> " + ex.getMessage)
    }
  }

  /**
   * Concluir controle de carga.
   * @param df         DataFrame para logar.
   * @param dat_fim    Data fim de processamento.
   */
  def flowFinish(df: DataFrame,
                 dat_fim: Long
                ): Unit = {
    try {
      // Only the end timestamp is set, so df must already hold the key columns of the control row.
      val df_insert = df.withColumn("dat_fim_prt", to_timestamp(lit(dat_fim)))
      df_insert.showLog()
      EnvLoader.get().flowUpsert(df_insert)
    } catch {
      case ex: Throwable =>
        console("Nao foi possivel concluir controle de carga. -> " + ex.getMessage, "ERROR")
        throw new Exception("Nao foi possivel concluir controle de carga. -> " + ex.getMessage)
    }
  }
  /**
   * Concluir controle de carga.
   * @param spark       Spark Session.
   * @param cnpj_fnt    Cnpj fonte.
   * @param id_pln_exe  ID Plano de execução.
   * @param id_etp      ID etapa.
   * @param num_rss     Numero do lote.
   * @param dat_rss     Competencia.
   * @param des_cga     Descricao da carga.
   * @param id_tip_cga  ID Tipo carga.
   * @param dat_ini_prt Particao inicio.
   * @param dat_fim_prt Particao fim.
   * @param qtd         Quantidade
   * @param num_particao Numero da particao.
   */
  def flowRow(spark: SparkSession,
              cnpj_fnt: Long,
              id_pln_exe: Long,
              id_etp: Long,
              num_rss: Long,
              dat_rss: String,
              des_cga: String,
              id_tip_cga: Long,
              dat_ini_prt: Long = -1,
              dat_fim_prt: Long = -1,
              qtd: Long = 0,
              num_particao: Long = -1
 ): Unit = {

    try {
      // A one-row seed makes the literal columns produce exactly one control row. The seed value 0
      // in cnpj_fnt is overwritten just below.
      var df = spark.createDF(
        Seq(Row(0L)),
        List(
          StructField("cnpj_fnt", LongType)
        )
      )
        .withColumn("cnpj_fnt", lit(cnpj_fnt))
        .withColumn("id_pln_exe", lit(id_pln_exe))
        .withColumn("id_etp", lit(id_etp))
        .withColumn("num_rss", lit(num_rss))
        .withColumn("dat_rss", lit(dat_rss))
        .withColumn("des_cga", lit(des_cga))
        .withColumn("id_tip_cga", lit(id_tip_cga))
        .withColumn("qtd", lit(qtd))

      if (dat_fim_prt != -1)
        df = df.withColumn("dat_fim_prt",  to_timestamp(lit(dat_fim_prt)))

      if (dat_ini_prt != -1)
        df = df.withColumn("dat_ini_prt", to_timestamp(lit(dat_ini_prt)))

      // As with the dates, -1 means the partition number was not given, and the column is not
      // added.
      if (num_particao != -1)
        df = df.withColumn("num_particao", lit(num_particao))

      df.showLog()
      EnvLoader.get().flowUpsert(df)
    } catch {
      case ex: Throwable =>
        console("Nao foi possivel concluir controle de carga. -> " + ex.getMessage, "ERROR")
        throw new Exception("Nao foi possivel concluir controle de carga. -> " + ex.getMessage)
    }
  }

}
