/*
 * Loads one remessa of SCR XML files into parquet staging, then validates it partition by
 * partition, writing valid, invalid and error records. getFiles reads each file's header and flags
 * the remessa invalid when no file exists or a header's num_rss differs. processFiles splits each
 * file into history, client, operation and guarantee frames, writes them under num_dat_rss and
 * partition__id folders, and then calls process. process resumes from the partition and step that
 * StepService recovers, and for each partition chains processHis, processCli, processOpr and
 * processGar, each passing on the error frame the next one extends, before processErrors saves
 * them. finish must run after processHis has set dat_bas and insertOracle.
 */
package org.velratix.cadastropositivo.bacen.service

import java.net.URI

import io.delta.tables._
import org.apache.commons.lang3.exception.ExceptionUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

import org.velratix.cadastropositivo.bacen.business._
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader
import org.velratix.cadastropositivo.bacen.constants.{CommonConstants => C, FlowControlConstants => F}
import org.velratix.cadastropositivo.bacen.utils.CommonUtils._
import org.velratix.cadastropositivo.bacen.utils.DataframeUtils.DataframeMethods
import org.velratix.cadastropositivo.bacen.utils.LoggerUtils._

import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}
import org.apache.spark.storage.StorageLevel

class ScrService(spark: SparkSession,
                 num_rss: Long,
                 dat_rss: String) {
  /**
   * Resolved from PATH_REMESSA's URI, so the listings and deletes in getFiles, write, clearFiles
   * and read act on that filesystem; save looks up its own filesystem from its target path.
   */
  lazy val fs: FileSystem = FileSystem.get(URI.create(C.PATH_REMESSA), new Configuration())

  /**
   * Folder key used in every path: num_rss 45 and dat_rss "ab" give "45ab", which is read and
   * written as num_dat_rss=45ab.
   */
  val num_dat_rss: String = s"$num_rss$dat_rss"
  /**
   * Stays 0 until processHis parses the header's base date; finish passes it to both flow rows.
   */
  var dat_bas: Long = 0
  /**
   * StepService holds the resume point (particao, step) and the qtd_* counters that each stage
   * adds its saved counts to.
   */
  lazy val step = new StepService(spark, num_rss, dat_rss)
  /**
   * FlowService's num_particao is the current partition; process sets it, and read, save and
   * pfxLog all follow it.
   */
  lazy val flow = new FlowService(spark, num_rss, dat_rss)

  /**
   * Set only by processHis, when the header's diff_dat_bas is "1"; finish then also emits the
   * INSERT ORACLE row.
   */
  var insertOracle: Boolean = false
  /**
   * Set by getFiles when no XML file exists or a header carries another num_rss; nothing in this
   * class clears it.
   */
  var rss_invalid: Boolean = false
  val path_xml: String = C.PATH_REMESSA_XML + "num_dat_rss=" + num_dat_rss
  var isPfxLog: Boolean = true
  /**
   * num_particao is zero-based, so partition 2 with a PARTITION_FACTOR of 4 prints "[Etapa 3 de 4]
   * ".
   */
  def pfxLog: String =
    if (isPfxLog) s"[Etapa ${flow.num_particao + 1} de ${C.PARTITION_FACTOR}] "
    else "[Etapa 1 de 1] "

  def process(): Unit = {
    step.recoverStep()
    console("Iniciando de particao: " + step.particao)
    console("Inciciando de step: " + step.step)

    // Starts at the recovered partition, so a resumed run skips partitions already finished;
    // within the first partition, the step number decides which writes are redone.
    for (idx <- step.particao until C.PARTITION_FACTOR) {
      flow.num_particao = idx

      // processHis runs in every partition because its errors seed the chain, but it saves history
      // only in partition 0.
      val erros_his = processHis()
      val erros_cli = processCli(erros_his)
      val erros_opr = processOpr(erros_cli)
      val erros_gar = processGar(erros_opr)
      // processGar adds no errors, so what is saved here is this partition's history, client and
      // operation errors.
      processErrors(erros_gar)
      // Releases what this partition's stages cached.
      spark.catalog.clearCache()
    }
  }

  ////////////////////////////////////////////////////
  //                  ARQUIVOS XML                  //
  ////////////////////////////////////////////////////
  /**
   * Arquivos XML da remessa com o cabeçalho de cada um (dat_bas, dat_atu_bas, num_rss, seq_rss e
   * path). A remessa é inválida sem arquivos ou quando um cabeçalho traz outro NrRemessa.
   */
  def getFiles: DataFrame = {
    val dir = new Path(path_xml)
    // Only plain files count, sorted by path string; a missing folder and an empty one both lead
    // to the invalid case below.
    val paths = if (fs.exists(dir)) fs.listStatus(dir).filter(_.isFile).map(_.getPath.toString).sorted else Array[String]()

    if (paths.isEmpty) {
      console(s"Remessa invalida: nenhum arquivo em $path_xml", "ERROR")
      rss_invalid = true
      return spark.emptyDataFrame
    }

    // Each file contributes one header row tagged with its path; unionByName matches columns by
    // name, so every header frame must have the same column names.
    val files = paths
      .map(path => ScrBusiness.getHead(path, spark).transform(ScrBusiness.transformHead).withColumn("path", lit(path)))
      .reduce(_ unionByName _)

    // Mismatching headers are collected to the driver only to log each one; the frame is still
    // returned, so the caller must check rss_invalid.
    val others = files.where(col("num_rss") =!= num_rss).collect()
    if (others.nonEmpty) {
      others.foreach(row => console(s"Remessa invalida: NrRemessa ${row.getAs[Any]("num_rss")} em ${row.getAs[String]("path")}", "ERROR"))
      rss_invalid = true
    }

    files
  }

  /**
   * Grava cada parte (histórico, clientes, operações e garantias) no layout lido por read, valida a
   * remessa com process e fecha sua linha da etapa de controle.
   */
  def processFiles(files: DataFrame): Unit = {
    // Ids continue from the previous part's highest id, so they stay unique across parts.
    var (off_cli, off_opr, off_gar) = (0L, 0L, 0L)
    // Every persisted frame is kept here and unpersisted only after the four writes, which still
    // read them.
    val cached = scala.collection.mutable.Buffer[DataFrame]()

    // collect makes this an eager Array map that runs in seq_rss order, so each part uses the
    // offsets that the earlier parts updated.
    val parts = files.orderBy("seq_rss").collect().map { file =>
      val path = file.getAs[String]("path")
      val part = file.getAs[Any]("seq_rss").toString.toLong
      val dat_atu_bas = file.getAs[String]("dat_atu_bas")
      console(s"Lendo parte $part: $path")

      // Operations come from the client frame and guarantees from the operation frame; persisting
      // lets maxId and the writes reuse one parse instead of rereading the XML.
      val cli = ScrBusiness.getCli(path, spark, off_cli).persist()
      val opr = ScrBusiness.getOp(cli, off_opr).persist()
      val gar = ScrBusiness.getGar(opr, off_gar).persist()
      // If part 1's highest _id_rss_cli is 100, part 2 is read with offset 100; a part with no
      // clients leaves the offset unchanged.
      off_cli = maxId(cli, "_id_rss_cli", off_cli)
      off_opr = maxId(opr, "_id_rss_opr", off_opr)
      off_gar = maxId(gar, "_id_rss_gar", off_gar)
      cached ++= Seq(cli, opr, gar)

      // Partially applied with partition = true for the child sets; the header row below gets the
      // common columns without that flag.
      val common = ScrBusiness.addCommonColumns(part, num_rss, dat_rss, dat_atu_bas, partition = true) _
      (files.where(col("path") === path).drop("path")
        .transform(ScrBusiness.addCommonColumns(part, num_rss, dat_rss, dat_atu_bas)),
        cli.transform(ScrBusiness.transformCli).transform(common),
        opr.transform(ScrBusiness.transformOp).transform(common),
        gar.transform(ScrBusiness.transformGar).transform(common))
    }

    // History is keyed by num_dat_rss only, and the child sets also by partition__id, matching the
    // folders that read builds for partition=false and partition=true.
    write(parts.map(_._1).reduce(_ unionByName _), C.PATH_REMESSA_HIS, "num_dat_rss")
    write(parts.map(_._2).reduce(_ unionByName _), C.PATH_REMESSA_CLI, "num_dat_rss", "partition__id")
    write(parts.map(_._3).reduce(_ unionByName _), C.PATH_REMESSA_OPR, "num_dat_rss", "partition__id")
    write(parts.map(_._4).reduce(_ unionByName _), C.PATH_REMESSA_GAR, "num_dat_rss", "partition__id")
    cached.foreach(_.unpersist())

    // The remessa is handed to the validation stage, whose row finish() closes and BaseBatch resumes.
    flowRow(spark, C.CNPJ_BACEN, F.ID_PLN_EXE, F.ID_ETP_VALIDACAO,
      num_rss, dat_rss, "PROCESSAMENTO REGRAS", F.ID_TIP_CGA_PARQUET, getDateTimestamp)
    process()

    // Selects this remessa's still open control-stage row, where open means dat_fim_prt is null or
    // the epoch date, and closes it once process has been through all partitions.
    val ctl = EnvLoader.get().flowSelect(spark)
      .where(col("id_pln_exe") === F.ID_PLN_EXE && col("id_etp") === F.ID_ETP_CONTROLE &&
        col("num_rss") === num_rss && col("dat_rss") === dat_rss &&
        (col("dat_fim_prt").isNull || to_date(col("dat_fim_prt")).equalTo("1970-01-01")))
    flowFinish(ctl, getDateTimestamp)
  }

  /**
   * max gives null on an empty frame or an all-null column, and the Option then falls back to the
   * previous offset.
   */
  def maxId(df: DataFrame, field: String, offset: Long): Long =
    Option(df.agg(max(field)).head.get(0)).map(_.toString.toLong).getOrElse(offset)

  /** Replaces this remessa's folder under path with df, partitioned as read expects. */
  def write(df: DataFrame, path: String, partitions: String*): Unit = {
    // Deleting only this remessa's folder and then appending keeps the other remessas already
    // stored under the same path.
    fs.delete(new Path(s"${path}num_dat_rss=$num_dat_rss"), true)
    df.write.partitionBy(partitions: _*)
      .mode(SaveMode.Append)
      .option("compression", "snappy")
      .parquet(path)
  }

  /** Remove a pasta de arquivos XML da remessa. */
  def clearFiles(): Unit = {
    console(s"Removendo arquivos da remessa: $path_xml")
    // After this, getFiles finds no files and marks the remessa invalid.
    fs.delete(new Path(path_xml), true)
  }

  ////////////////////////////////////////////////////
  //                  HISTÓRICO                     //
  ////////////////////////////////////////////////////
  def processHis(service: HisService = new HisService(spark)): DataFrame = {
    /**
     * Etapa HIS não possui funcionalidade de pausar/recuperar pois sempre será
     * a primeira etapa rodada para cada num_rss_dat
     */
    var df = read(C.PATH_REMESSA_HIS, partition=false)
      .transform(HisBusiness.addColumns(spark))

    /**
     * Caso a data base do HEADER seja diferente do CONTROL, atualiza a
     * tabela do Oracle para a nova data base
     */
    if (df.head.getAs[Any]("diff_dat_bas").toString == "1") insertOracle = true
    // Dashes are stripped before parsing, so a value like 1-2-3 becomes 123; head throws when read
    // found no history folder and returned an empty frame.
    dat_bas = df.head.getAs[Any]("dat_bas").toString.replace("-", "").toLong

    // Errors come from the whole history in every partition, since the later stages extend them.
    val erros = service.getErros(df)
    // Later partitions return here, so history is saved and its flow rows finished only in
    // partition 0.
    if (flow.num_particao != 0) return erros

    /**
     * Atualizando dados de histórico com erros
     */
    df = service.joinErros(df, erros)

    /** ***** GARBAGE ******/
    val (df_invalid, df_valid) = service.splitDF(df)
    df.unpersist()

    /** Salvar dados incossistentes */
    save(df_invalid.castToTimestamp("dat_atu_bas"), C.FLAG_HTRC, C.FLAG_IVLD)
    flow.finish("INSERT HISTORICO GARBAGE", C.FLAG_HTRC, C.FLAG_IVLD, df_invalid.count())

    /** ***** TRUSTED ******/
    /** Salvar dados consistentes */
    save(df_valid.castToTimestamp("dat_atu_bas"), C.FLAG_HTRC, C.FLAG_VLDO)
    flow.finish("INSERT HISTORICO TRUSTED", C.FLAG_HTRC, C.FLAG_VLDO, df_valid.count())

    erros
  }

  ////////////////////////////////////////////////////
  //                    CLIENTE                     //
  ////////////////////////////////////////////////////
  def processCli(df_erros: DataFrame,
                 service: CliService = new CliService(spark)): DataFrame = {
    var df = read(C.PATH_REMESSA_CLI)

    // read gives a frame with no columns when the partition folder is missing, and rdd.isEmpty
    // also catches a folder with no rows; the flow rows are still recorded with the running
    // totals.
    if (df.rdd.isEmpty) {
      flow.partition("INSERT CLIENTE TRUSTED", C.FLAG_CLTN, C.FLAG_VLDO, step.qtd_vld_cli)
      flow.partition("INSERT CLIENTE GARBAGE", C.FLAG_CLTN, C.FLAG_IVLD, step.qtd_ivd_cli)
      // pula as etapas de válidos e inválidos
      if (step.eq(1)) step.next(n = 2)
      return df_erros
    }

    // Persisted once, because the error search and both filters below read it.
    df = df.transform(CliBusiness.addColumns)
      .persist(StorageLevel.MEMORY_ONLY)
      .repartition(20, col("id_rss_his"), col("id_rss_cli"))

    /** Filtrar e atualizar erros com base nos erros já existentes */
    val erros = service.getErrors(service.filterErrors(df, df_erros))
      .unionByName(df_erros)
      .persist(StorageLevel.MEMORY_ONLY)
      .repartition(col("id_rss_his_erro"), col("id_rss_cli_erro"))

    // erros now holds this stage's new client errors plus every error passed in, keyed by the
    // *_erro id columns; processOpr receives it.
    erros.showLog("DEBUG", 5)
    // Steps 1 and 2 are the trusted and garbage writes; each step advances only after its flow
    // row, so a run resumed at step 2 skips the trusted write.
    if (step.eq(1)) {
      /** ***** TRUSTED ******/
      val df_valid = service.filterValid(df, erros)
      df_valid.showLog("DEBUG", 5)

      val valid_count = save(df_valid, C.FLAG_CLTN, C.FLAG_VLDO)
      // Counts add up across partitions, so flow.partition reports the remessa's running total,
      // not this partition's count.
      step.qtd_vld_cli += valid_count
      df_valid.unpersist()

      flow.partition("INSERT CLIENTE TRUSTED", C.FLAG_CLTN, C.FLAG_VLDO, step.qtd_vld_cli)
      step.next()
    }

    if (step.eq(2)) {
      /** ***** GARBAGE ******/
      val df_invalid = service.filterInvalid(df, erros)
      df_invalid.showLog("DEBUG", 5)

      val invalid_count = save(df_invalid, C.FLAG_CLTN, C.FLAG_IVLD)
      step.qtd_ivd_cli += invalid_count
      df_invalid.unpersist()

      flow.partition("INSERT CLIENTE GARBAGE", C.FLAG_CLTN, C.FLAG_IVLD, step.qtd_ivd_cli)
      step.next()
    }

    erros
  }

  ////////////////////////////////////////////////////
  //                   OPERAÇÃO                     //
  ////////////////////////////////////////////////////
  def processOpr(df_erros: DataFrame,
                 service: OprService = new OprService(spark)): DataFrame = {
    var df = read(C.PATH_REMESSA_OPR)

    if (df.rdd.isEmpty) {
      flow.partition("INSERT OPERACAO TRUSTED", C.FLAG_OPRC, C.FLAG_VLDO, step.qtd_vld_opr)
      flow.partition("INSERT OPERACAO GARBAGE", C.FLAG_OPRC, C.FLAG_IVLD, step.qtd_ivd_opr)
      // pula as etapas de válidos e inválidos
      if (step.eq(3)) step.next(n = 2)
      return df_erros
    }

    df = df
      .transform(OprBusiness.addColumns)
      .persist(StorageLevel.MEMORY_ONLY)
      .repartition(col("id_rss_his"), col("id_rss_cli"), col("id_rss_opr"))

    /** Filtrar e atualizar erros com base nos erros já existentes */
    val erros = service.getErrors(service.filterErrors(df, df_erros))
      .unionByName(df_erros)
      .persist(StorageLevel.MEMORY_ONLY)
      .repartition(col("id_rss_his_erro"), col("id_rss_cli_erro"), col("id_rss_opr_erro"))

    erros.showLog("DEBUG", 5)
    // Steps 3 and 4; the date columns are cast to timestamp before each save.
    if (step.eq(3)) {
      /** ***** TRUSTED ******/
      val df_valid = service.filterValid(df, erros)
        .castToTimestamp("dat_ctr", "dat_vct_opr", "dat_prx_pcl", "dat_atu_bas")
      df_valid.showLog("DEBUG", 5)

      val valid_count = save(df_valid, C.FLAG_OPRC, C.FLAG_VLDO)
      step.qtd_vld_opr += valid_count
      df_valid.unpersist()

      flow.partition("INSERT OPERACAO TRUSTED", C.FLAG_OPRC, C.FLAG_VLDO, step.qtd_vld_opr)
      step.next()
    }

    if (step.eq(4)) {
      /** ***** GARBAGE ******/
      val df_invalid = service.filterInvalid(df, erros)
        .castToTimestamp("dat_ctr", "dat_vct_opr", "dat_prx_pcl", "dat_atu_bas")
      df_invalid.showLog("DEBUG", 5)

      val invalid_count = save(df_invalid, C.FLAG_OPRC, C.FLAG_IVLD)
      step.qtd_ivd_opr += invalid_count
      df_invalid.unpersist()

      flow.partition("INSERT OPERACAO GARBAGE", C.FLAG_OPRC, C.FLAG_IVLD, step.qtd_ivd_opr)
      step.next()
    }

    erros
  }

  ////////////////////////////////////////////////////
  //                    GARANTIA                    //
  ////////////////////////////////////////////////////
  def processGar(df_erros: DataFrame,
                 service: GarService = new GarService()): DataFrame = {
    val df_gar = read(C.PATH_REMESSA_GAR)

    if (df_gar.rdd.isEmpty) {
      flow.partition("INSERT GARANTIA TRUSTED", C.FLAG_GRNT, C.FLAG_VLDO, step.qtd_vld_gar)
      flow.partition("INSERT GARANTIA GARBAGE", C.FLAG_GRNT, C.FLAG_IVLD, step.qtd_ivd_gar)
      // pula as etapas de válidos e inválidos
      if (step.eq(5)) step.next(n = 2)
      return df_erros
    }

    // Guarantees get no added columns and no error search of their own; their split depends only
    // on the errors from history, clients and operations.
    val df = df_gar
      .repartition(col("id_rss_his"), col("id_rss_cli"), col("id_rss_opr"))

    val erros = df_erros
      .persist(StorageLevel.MEMORY_ONLY)
      .repartition(col("id_rss_his_erro"), col("id_rss_cli_erro"), col("id_rss_opr_erro"))

    if (step.eq(5)) {
      /** ***** TRUSTED ******/
      val df_valid = service.filterValid(df, erros)
      df_valid.showLog("DEBUG", 5)

      val valid_count = save(df_valid, C.FLAG_GRNT, C.FLAG_VLDO)
      step.qtd_vld_gar += valid_count
      df_valid.unpersist()

      flow.partition("INSERT GARANTIA TRUSTED", C.FLAG_GRNT, C.FLAG_VLDO, step.qtd_vld_gar)
      step.next()
    }

    if (step.eq(6)) {
      /** ***** GARBAGE ******/
      val df_invalid = service.filterInvalid(df, erros)
      df_invalid.showLog("DEBUG", 5)

      val invalid_count = save(df_invalid, C.FLAG_GRNT, C.FLAG_IVLD)
      step.qtd_ivd_gar += invalid_count
      df_invalid.unpersist()

      flow.partition("INSERT GARANTIA GARBAGE", C.FLAG_GRNT, C.FLAG_IVLD, step.qtd_ivd_gar)
      step.next()
    }

    // Returned unchanged, so process passes processErrors the errors from history, clients and
    // operations.
    df_erros
  }

  def processErrors(df: DataFrame): Unit = {
    // explode yields one row per code, so an error row with codes [a, b] becomes two rows, and a
    // row whose array is empty or null is dropped; removing the suffix turns id_rss_cli_erro into
    // id_rss_cli.
    val erros = df
      .select(col("*"), explode(col("cod_ocr_erro")).as("cod_ocr"))
      .drop("cod_ocr_erro")
      .removeSuffix("_erro")
      .castToLong("id_rss_his", "id_rss_cli", "id_rss_opr")

    save(erros, C.FLAG_ERRO, C.FLAG_ERRO)

    step.qtd_erros += erros.count()
    flow.partition("INSERT OCORRENCIAS ERROS", C.FLAG_ERRO, qtd = step.qtd_erros)
    // No step guard here, so the errors are saved each time the loop reaches this call.
    step.next()
  }

  /******************************************************************
   * ETL - FUNÇÕES GERAIS
   * *****************************************************************/
  def read(path_base: String, partition: Boolean = true): DataFrame = {
    try {
      var path = path_base + "num_dat_rss=" + num_dat_rss
      // Partitioned sets are read from num_dat_rss=<key>/partition__id=<current partition>, and
      // history straight from num_dat_rss=<key>.
      path = if (partition) path + s"/partition__id=${flow.num_particao}" else path

      // A missing path or a non-directory path is not an error: the caller gets a frame with no
      // columns and no rows.
      if (fs.exists(new Path(path)) && fs.getFileStatus(new Path(path)).isDirectory)
        spark.read.parquet(path)
      else {
        console(s"${pfxLog}Sem registros para processar! [$path]")
        spark.emptyDataFrame
      }
    } catch {
      // Any failure, parquet read errors included, is logged with its stack trace and then thrown
      // again as a new Exception with a fixed message.
      case ex: Throwable =>
        console("Erro ao ler parquet: " + ex.getMessage, "ERROR")
        console(ExceptionUtils.getStackTrace(ex))
        throw new Exception("Erro ao ler parquet. ")
    }
  }

  def save(df: DataFrame, flag: String, layer: String): Long = {

    // Counting runs the whole plan, and the write below runs it again unless df is cached.
    val count = df.count()

    // An empty input of a later partition writes nothing and returns 0. Partition 0 goes on, so
    // the delete below clears what an earlier run wrote for this remessa.
    if (count == 0 && flow.num_particao != 0) {
      console(s"${pfxLog}Nada para salvar: ${layer.toUpperCase} - ${flag.toUpperCase}")
      return 0
    }

    // Valid and invalid records get one folder per flag, and errors a single folder; any other
    // layer, like an unknown flag below, throws a MatchError.
    val path = layer match {
      case C.FLAG_VLDO => C.PATH_VALIDA + flag
      case C.FLAG_IVLD => C.PATH_INVALIDA + flag
      case C.FLAG_ERRO => C.PATH_ERRORS
    }

    val reg = flag match {
      case C.FLAG_HTRC => C.REG_HIS
      case C.FLAG_CLTN => C.REG_CLI
      case C.FLAG_OPRC => C.REG_OPR
      case C.FLAG_GRNT => C.REG_GAR
      case C.FLAG_ERRO => C.REG_ERR
    }

    // reg is the number of records per output file: 2500 rows with a reg of 1000 give 3 files,
    // 2000 rows give 2, and 0 rows give 0, which the repartition raises to 1.
    val files = if (count % reg != 0) (count / reg).toInt + 1 else (count / reg).toInt

    val path_full = new Path(s"$path/num_dat_rss=$num_dat_rss")
    // The filesystem is the one path_full names: the default one cannot hold a bucket's path.
    val hadoopFs = path_full.getFileSystem(spark.sparkContext.hadoopConfiguration)
    // Only partition 0 reaches here with an empty input.
    if (count == 0 && hadoopFs.exists(path_full)) {
      hadoopFs.delete(path_full, true)
    }

    console(s"${pfxLog}Salvando: ${layer.toUpperCase} - ${flag.toUpperCase} - $path: $count")

    // Every set except history gets the current partition as partition__id, so each partition
    // writes its own subfolder under num_dat_rss.
    val handle_df = if (flag == C.FLAG_HTRC) df else df.withColumn("partition__id", lit(flow.num_particao))
    val list_partitions = (if (flag == C.FLAG_HTRC) List("num_dat_rss") else List("num_dat_rss", "partition__id"))

    // num_dat_rss is added as a constant column so that partitionBy turns it into the
    // num_dat_rss=<key> folder.
    handle_df
      .withColumn("num_dat_rss", lit(num_dat_rss))
      .repartition(if (files == 0) 1 else files)
      .write.partitionBy(list_partitions: _*)
      .mode(SaveMode.Overwrite)
      .option("compression", "snappy")
      .parquet(path)

    count
  }

  def finish(): Unit = {
    console("Encerrando etapa de batch...")
    // Sends dat_bas as num_particao, so it carries 0 unless processHis ran first in this instance.
    flowRow(spark, C.CNPJ_BACEN, F.ID_PLN_EXE, F.ID_ETP_VALIDACAO,
      num_rss, dat_rss, "PROCESSAMENTO REGRAS", F.ID_TIP_CGA_PARQUET,
      -1, getDateTimestamp, num_particao = dat_bas)

    // Only processHis sets this flag, when the header's base date differs from the control's.
    if (insertOracle) {
      console("Inserindo estimulo etapa insert oracle...")
      flowRow(spark, C.CNPJ_BACEN, F.ID_PLN_EXE, F.ID_ETP_ORACLE,
        num_rss, dat_rss, "INSERT ORACLE", F.ID_TIP_CGA_PARQUET,
        getDateTimestamp, -1, num_particao = dat_bas)
    }
  }

  def vacuumDelta(pathToTable: String = F.TABELA_DELTALAKE_S3): Unit = {
    val deltaTable: DeltaTable = DeltaTable.forPath(spark, pathToTable)
    // With no argument, vacuum uses Delta Lake's default retention period and deletes files the
    // table no longer references that are older than it.
    deltaTable.vacuum()
  }

}
