/*
 * Loads validated parquet extracts of clients, operations, guarantees and sources into Oracle
 * stage tables, swaps the stage tables in for the main tables, and records a control row. process
 * fixes the order: it runs bootstrap, resets the stage objects over the single JDBC connection in
 * conn, and then closes and nulls conn so that getConn reconnects later. The insert methods then
 * bulk-load through Spark JDBC writes, which open their own connections. Each insert method reads
 * one partition at a time, chosen by the shared partition field, from paths built on num_rss and
 * dat_rss, and adds its rows to a counter. Row counts read back from Oracle must match those
 * counters before the main tables are dropped and replaced.
 */
package org.velratix.cadastropositivo.bacen.service

import com.amazonaws.services.secretsmanager.AWSSecretsManagerClient
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest
import org.apache.commons.lang3.exception.ExceptionUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.functions.{broadcast, col, monotonically_increasing_id}
import org.apache.spark.sql.types.DataTypes.{IntegerType, LongType}
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader
import org.velratix.cadastropositivo.bacen.constants.BootstrapQueryConstants._
import org.velratix.cadastropositivo.bacen.constants.CommonConstants._
import org.velratix.cadastropositivo.bacen.constants.QueryConstants._
import org.velratix.cadastropositivo.bacen.utils.DataframeUtils.DataframeMethods
import org.velratix.cadastropositivo.bacen.utils.{EncryptionUtils, LoggerUtils}
import org.velratix.spclog.enums.StatusProcessamento

import java.net.URI
import java.nio.charset.StandardCharsets
import java.sql.{Connection, DriverManager, SQLSyntaxErrorException}
import java.util.{Base64, Properties}

/**
 * All state lives in mutable fields: the connection, the current partition index and the per-table
 * counters. Two calls to process on one instance would share and add to the same values.
 */
class InsertOracleService(sparkSession: SparkSession) {

  /**
   * Stays null until getConn opens it; process sets it back to null so that the next statement
   * opens a fresh connection.
   */
  var conn: Connection = _
  var num_rss: Long = _
  var dat_rss: String = _
  /**
   * Rows written to each stage table, summed over the partitions. A set that is empty in every
   * partition keeps 0, which is what its stage table counts.
   */
  var df_count_cli: Long = 0
  var df_count_opr: Long = 0
  var df_count_gar: Long = 0
  var df_count_fnt: Long = 0
  var partition = 0L
  /**
   * Bound to the filesystem of PATH_VALIDA's URI and created on the first readParquet call that
   * checks a partition directory.
   */
  lazy val fs: FileSystem = FileSystem.get(URI.create(PATH_VALIDA), new Configuration())

  def process(): Unit = {
    bootstrap()
    LoggerUtils.console("Dropando STG...")
    // skip = true logs and ignores any failure, for example dropping a stage object that does not
    // exist yet. RENAME_TABLE, GRANT and COMMENT further down do not skip, so they abort on failure.
    DROP_STG.foreach(query => executeQuery(query, skip = true))
    LoggerUtils.console("Renomeando Indices ...")
    RENAME_INDEX.foreach(query => executeQuery(query, skip = true))
    LoggerUtils.console("Criando tabela stage ...")
    CREATE_TABLE.foreach(query => executeQuery(query, skip = true))
    conn.close()
    // With conn null, countQuery and the later DDL reconnect through getConn, which also reruns
    // SET_DDL_LOCK. The Spark writes in between do not use conn.
    conn = null
    // Persisted because insertOpr joins against it once per partition; without it the source join
    // and enrichment would be recomputed on every pass.
    val df_fnt = insertFnt().persist()
    LoggerUtils.console("Inserindo registros - Cliente...")
    // The insert methods read the partition field rather than taking an argument, so it must be
    // set before each call. With a PARTITION_FACTOR of 4 they see 0 to 3 and log "[ 1 de 4 ]" to
    // "[ 4 de 4 ]".
    for (i <- 0 until PARTITION_FACTOR) {
      partition = i
      insertCli()
    }
    LoggerUtils.console("Inserindo registros - Operacao...")
    for (i <- 0 until PARTITION_FACTOR) {
      partition = i
      insertOpr(df_fnt)
    }
    LoggerUtils.console("Inserindo registros - Garantia...")
    for (i <- 0 until PARTITION_FACTOR) {
      partition = i
      insertGar()
    }
    LoggerUtils.console("Dropando PK'S ...")
    DROP_CONSTRAINT.foreach(query => executeQuery(query, skip = true))
    LoggerUtils.console("Adicionando constraints ...")
    ADD_CONSTRAINT.foreach(query => executeQuery(query, skip = true))
    LoggerUtils.console("Coletando estatisticas ...")
    COLLECT_EST.foreach(query => executeQuery(query, skip = true))
    LoggerUtils.console("Validando quantidade de registros inseridos ...")
    // countQuery reads a CNT column. Any mismatch throws here, before DROP_TABLE, so the main
    // tables are left as they were.
    if (countQuery(SELECT_COUNT_CLI) != df_count_cli)
      throw new Exception("Os registros nao foram inseridos corretamente")
    if (countQuery(SELECT_COUNT_OPR) != df_count_opr)
      throw new Exception("Os registros nao foram inseridos corretamente")
    if (countQuery(SELECT_COUNT_GAR) != df_count_gar)
      throw new Exception("Os registros nao foram inseridos corretamente")
    if (countQuery(SELECT_COUNT_FNT) != df_count_fnt)
      throw new Exception("Os registros nao foram inseridos corretamente")
    LoggerUtils.console("Dropando tabela principal ...")
    // skip = true lets the run continue when there is no main table yet to drop, as on a first
    // load.
    DROP_TABLE.foreach(query => executeQuery(query, skip = true))
    LoggerUtils.console("Renomeando tabela stage ...")
    RENAME_TABLE.foreach(query => executeQuery(query))
    LoggerUtils.console("Concedendo Grant ...")
    GRANT.foreach(query => executeQuery(query))
    LoggerUtils.console("Adicionando comentarios de coluna ...")
    COMMENT.foreach(query => executeQuery(query))
    // conn is closed but not nulled. The control row that follows goes through a Spark JDBC write,
    // which does not use conn.
    conn.close()
    LoggerUtils.console("Inserindo linha de controle ...")
    insertOnTable(getOracleControle, TABELA_ORACLE_CTRL)
  }

  /**
   * Collects the distinct fnt_ori values from every operation partition, because readParquet
   * without a partition reads the whole run path. It joins them with company names and gives each
   * source a numeric id. It returns only cnpj_font and idfd_font, in lowercase, for the join in
   * insertOpr.
   */
  def insertFnt(): DataFrame = {
    val df_fnt = readParquet(FLAG_OPRC)
      .select(col("fnt_ori").cast(LongType))
      .distinct()

    // The JOIN_NOM_RAZ_SCL text refers to the views fnt and vis_unc_cnpj, so both must be
    // registered before sparkSession.sql runs.
    df_fnt.createOrReplaceTempView("fnt")

    val df_ori = sparkSession.read.parquet(PATH_CNPJ)
      .select("num_cnpj", "nom_raz_scl", "nom_com")

    df_ori.createOrReplaceTempView("vis_unc_cnpj")

    // When a CNPJ matches several name rows, dropDuplicates keeps one of them, and which one is
    // not defined.
    val df_fnt_enr = sparkSession.sql(JOIN_NOM_RAZ_SCL)
      .dropDuplicates("cnpj_font")
      .persist()

    // Log fonte nao encontrada
    df_fnt_enr.filter(col("nome_rzao_socl").isNull && col("nome_cmcl").isNull)
      .collect
      .foreach(row => LoggerUtils.log(sparkSession
        , "Não foi possivel enriquecer fonte!"
        , s"Fonte: ${row.getAs[Any]("cnpj_font").toString}"
        , StatusProcessamento.PROCESSAMENTO_ERRO.getValue))

    // monotonically_increasing_id is unique but not consecutive across Spark partitions. These ids
    // become idf_fnt on the operation rows.
    val df_fnt_enr_upper = df_fnt_enr
      .withColumn("idfd_font", monotonically_increasing_id().cast(LongType))
      .upperCaseColumns
      .persist()

    LoggerUtils.console("Tabela de fontes: ")
    df_fnt_enr_upper.show(false)

    df_count_fnt = df_fnt_enr_upper.count

    // The stage table is recreated from the frame rather than truncated: a source missing from the
    // CNPJ names has null names, which its CREATE_TABLE definition refuses.
    insertOnTable(df_fnt_enr_upper, TABELA_FTRO_FONT_STG, SaveMode.Overwrite, truncate = false)

    // lowerCaseColumns undoes upperCaseColumns so that insertOpr can refer to cnpj_font and
    // idfd_font by their lowercase names.
    df_fnt_enr_upper.lowerCaseColumns.select("cnpj_font", "idfd_font")
  }

  def insertCli(): Unit = {
    log("start")
    val df = readParquet(flag = FLAG_CLTN, partition)
    // readParquet returns an empty frame for a missing partition directory. Either way the counter
    // is unchanged and nothing is written.
    if (df.rdd.isEmpty) return log("fail")

    val df_cli = df.select(
      col("id_rss_cli").as("idf_cli"),
      col("doc_cli").cast(LongType),
      col("ini_rlc_cli").as("dat_ini_rlc_cli"),
      col("tip_cli")
    ).upperCaseColumns
      .persist()

    df_cli.show(5, truncate = false)

    df_count_cli += df_cli.count()

    // The first partition empties the stage table and later partitions append to it. If partition
    // 0 is empty, the method returns before writing and nothing is overwritten.
    val mode = if (partition == 0L) SaveMode.Overwrite else SaveMode.Append
    insertOnTable(df_cli, TABELA_CLI_STG, mode)
    df_cli.unpersist()
    log("success")
  }

  def insertOpr(df_fnt: DataFrame): Unit = {
    log("start")
    val df_opr = readParquet(flag = FLAG_OPRC, partition)
    if (df_opr.rdd.isEmpty) return log("fail")

    // The left join followed by the not-null filter works as an inner join: an operation whose
    // fnt_ori has no source row is dropped. broadcast sends the small source frame to every
    // executor instead of shuffling the operations.
    val df_join = df_opr.join(broadcast(df_fnt), df_opr("fnt_ori") === df_fnt("cnpj_font"), "left")
      .filter(col("idfd_font").isNotNull)
      .select(
        col("id_rss_opr").as("idf_opr"),
        col("id_rss_cli").as("idf_cli"),
        col("idfd_font").as("idf_fnt"),
        col("det_cli").cast(LongType),
        col("dat_ctr"),
        col("dat_vct_opr"),
        col("dat_prx_pcl"),
        col("mdl_opr").as("id_mdl_opr").cast(IntegerType),
        col("qtd_pcl"),
        col("vlr_crt_ati"),
        col("vlr_crt_vct_int_um"),
        col("vlr_crt_vct_int_dois"),
        col("vlr_crt_vct_int_tres"),
        col("vlr_crt_vct_int_qtr"),
        col("vlr_crt_vct_int_cco"),
        col("vlr_crt_vct_int_seis"),
        col("vlr_ctr"),
        col("vlr_prx_pcl"),
        col("ipoc"),
        col("num_ctr")
      ).upperCaseColumns.persist()

    df_join.show(5, truncate = false)

    // Counted after the source filter, so df_count_opr matches the rows actually written rather
    // than the rows read.
    df_count_opr += df_join.count()

    val mode = if (partition == 0L) SaveMode.Overwrite else SaveMode.Append
    insertOnTable(df_join, TABELA_OPR_STG, mode)
    df_join.unpersist()
    log("success")
  }

  def insertGar(): Unit = {
    log("start")
    val df = readParquet(flag = FLAG_GRNT, partition)
    if (df.rdd.isEmpty()) return log("fail")

    val df_gar = df.select(
      col("id_rss_opr").as("idf_opr"),
      col("id_rss_gar").as("idf_gar"),
      col("tip_gar").as("id_tip_gar").cast(IntegerType),
      col("qtd")
    ).upperCaseColumns
      .persist()

    df_gar.show(5, truncate = false)

    df_count_gar += df_gar.count()

    val mode = if (partition == 0L) SaveMode.Overwrite else SaveMode.Append
    insertOnTable(df_gar, TABELA_GAR_STG, mode)
    df_gar.unpersist()
    log("success")
  }

  /**
   * Loads the driver class named in the properties, opens the connection, and runs SET_DDL_LOCK on
   * it first. executeQuery gets conn back from getConn because conn is already set, so there is no
   * recursion.
   */
  def setConn(): Unit = {
    val props = getPropertiesSecretManager
    Class.forName(props.getProperty("jdbc-driver"))
    conn = DriverManager.getConnection(props.getProperty("jdbc-url"), props.getProperty("user"), props.getProperty("password"))
    executeQuery(SET_DDL_LOCK)
  }

  def getConn: Connection = {
    if (conn == null) {
      setConn()
      conn
    } else conn
  }

  /**
   * partition + 1 makes the log count from 1. Any key other than start, success or fail throws a
   * MatchError.
   */
  def log(key: String): Unit = key match {
    case "start" =>
      LoggerUtils.console(s"[ ${partition + 1} de $PARTITION_FACTOR ] Inserindo... ")
    case "success" =>
      LoggerUtils.console(s"[ ${partition + 1} de $PARTITION_FACTOR ] Sucesso! \n")
    case "fail" =>
      LoggerUtils.console(s"[ ${partition + 1} de $PARTITION_FACTOR ] Nenhum registro para inserir! \n")
  }

  /**
   * Both the configured key and the secret's username and password are stored Base64-encoded. The
   * decoded credentials are then decrypted with the decoded key. setConn and every insertOnTable
   * call run this, so each write fetches the secret again.
   */
  def getPropertiesSecretManager: Properties = {
    val conf = EnvLoader()

    val credentials = getSecretAws(CREDENTIALS_SECRET_NAME)

    val key = new String(
      Base64.getDecoder.decode(conf.getString("oracle.key")),
      StandardCharsets.UTF_8)

    val username = new String(
      Base64
        .getDecoder
        .decode(credentials("username")),
      StandardCharsets.UTF_8)

    val password = new String(
      Base64
        .getDecoder
        .decode(credentials("password")),
      StandardCharsets.UTF_8)

    val driver = "oracle.jdbc.OracleDriver"

    val props = new Properties()
    props.put("user", EncryptionUtils.decrypt(key, username))
    props.put("password", EncryptionUtils.decrypt(key, password))
    props.put("jdbc-url", conf.getString("oracle.url"))
    props.put("jdbc-driver", driver)
    props
  }

  /**
   * The query must return at least one row with a CNT column; otherwise getLong throws. On any
   * error conn is closed and a plain Exception carrying only the message is rethrown.
   */
  def countQuery(query: String): Long = {
    var result: Long = 0
    try {
      LoggerUtils.console(s"Executando Query: $query", "DEBUG")
      val stmt = getConn.createStatement
      val row = stmt.executeQuery(query)
      row.next
      result = row.getLong("CNT")
      stmt.close()
    } catch {
      case e: Throwable =>
        LoggerUtils.console(s"Executar query: $query", "ERROR")
        LoggerUtils.console(ExceptionUtils.getStackTrace(e), "ERROR")
        conn.close()
        throw new Exception(e.getMessage)
    }
    result
  }

  /**
   * With skip false, a failure closes conn and rethrows. With skip true, the stack trace is logged
   * at DEBUG and the run continues. The statement is closed in either case.
   */
  def executeQuery(query: String, skip: Boolean = false): Unit = {
    try {
      LoggerUtils.console(s"Executando Query: $query", "DEBUG")
      val stmt = getConn.createStatement
      try stmt.execute(query) finally stmt.close()
    }
    catch {
      case e: Throwable => if (!skip) {
        LoggerUtils.console(s"Executar query: $query", "ERROR")
        println(e.getMessage)
        conn.close()
        throw new Exception(e.getMessage)
      } else {
        LoggerUtils.console(ExceptionUtils.getStackTrace(e), "DEBUG")
        LoggerUtils.console(s"Pulando Query... $query")
      }
    }
  }

  /**
   * Fetches the credentials again for each call. Any write failure is logged with its stack trace
   * and rethrown as a plain Exception carrying the message.
   */
  def insertOnTable(df: DataFrame, tablename: String,
                    mode: SaveMode = SaveMode.Append, truncate: Boolean = true): Unit = {
    try {
      val props = getPropertiesSecretManager
      // A Spark JDBC write opens one connection per partition, so repartition(10) caps the write
      // at 10 concurrent connections. Rows are sent in batches of 10000. With truncate an overwrite
      // empties the table, which keeps its CREATE_TABLE definition; without it the table is dropped
      // and recreated from the frame.
      df.repartition(10).write.format("jdbc")
        .option("url", props.getProperty("jdbc-url"))
        .option("driver", props.getProperty("jdbc-driver"))
        .option("dbtable", tablename)
        .option("user", props.getProperty("user"))
        .option("password", props.getProperty("password"))
        .option("batchsize", 10000L)
        .option("truncate", truncate)
        .mode(mode)
        .save()
    } catch {
      case e: Throwable =>
        LoggerUtils.console("Inserir Registros", "ERROR")
        println(ExceptionUtils.getStackTrace(e))
        throw new Exception(e.getMessage)
    }
  }

  /**
   * Reads the FLAG_HTRC output for the current run and keeps its first row, renamed to the control
   * table's column names.
   */
  def getOracleControle: DataFrame = {
    sparkSession.read.parquet(s"$PATH_VALIDA/$FLAG_HTRC/num_dat_rss=$num_rss$dat_rss").limit(1)
      .select(
        col("dat_bas").as("mes_bas"),
        col("dat_atu_bas").as("dat_atl_bas"),
        col("num_rss"),
        col("dat_rss")
      ).upperCaseColumns
  }

  /**
   * With num_rss 7, dat_rss "ab" and partition 3, the path ends in
   * num_dat_rss=7ab/partition__id=3. The default of -1 reads the run directory itself. Only a
   * partition read tolerates a missing directory; a missing run directory fails in read.parquet
   * and is rethrown.
   */
  def readParquet(flag: String, partition: Long = -1L): DataFrame = {
    try {
      var path = s"$PATH_VALIDA$flag/num_dat_rss=$num_rss$dat_rss"

      path = if (partition != -1) s"$path/partition__id=$partition" else path

      if ((!fs.exists(new Path(path)) || !fs.getFileStatus(new Path(path)).isDirectory) && partition != -1)
        return sparkSession.emptyDataFrame

      sparkSession.read.parquet(path)
    } catch {
      case e: Throwable =>
        LoggerUtils.console("Ocorreu um problema ao carregar parquet", "ERROR")
        LoggerUtils.console(ExceptionUtils.getStackTrace(e))
        throw new Exception("Ocorreu um problema ao carregar parquet")
    }
  }

  /**
   * Parses the secret string by hand: it drops the first and last characters, removes the quotes
   * and splits on commas and colons, so {"a":"x","b":"y"} becomes Map(a -> x, b -> y). A value
   * containing a comma or a colon is cut at that character.
   */
  def getSecretAws(secretName: String): Map[String, String] = {
    val client = AWSSecretsManagerClient.builder.withRegion(AWS_REGION).build
    val getSecretValueRequest = new GetSecretValueRequest().withSecretId(secretName)
    val getSecretValueResponse = client.getSecretValue(getSecretValueRequest)
    val secret = getSecretValueResponse.getSecretString
    val inputString = secret.substring(1, secret.length - 1).replaceAll("\"", "")
    inputString.split(",")
      .map(_.split(":"))
      .map(pair => (pair(0), pair(1))).toMap
  }

  /**
   * A SQLSyntaxErrorException, which Oracle raises for a missing table, gives false. Any other
   * error is logged and also gives false, so bootstrap then tries to create the objects.
   */
  def checkTableExist(tableName: String): Boolean = {
    try {
      val stmt = getConn.createStatement
      try stmt.executeQuery(s"SELECT 1 FROM $tableName WHERE ROWNUM = 1") finally stmt.close()
      true
    } catch {
      case _: SQLSyntaxErrorException => false
      case e: Throwable => LoggerUtils.console(ExceptionUtils.getStackTrace(e))
        false
    }
  }

  /**
   * Each group is created only when its table check fails. The CREATE and PK statements skip
   * errors, so an existing sequence or index does not stop the run. GRANT, COMMENT and INSERT
   * statements do not skip, so a failure in them aborts bootstrap.
   */
  def bootstrap(): Unit = {
    if (!checkTableExist(TABELA_ORACLE_CTRL)) {
      LoggerUtils.console("Bootstrap - Criando sequence ...")
      executeQuery(CREATE_SQ_ORACLE_CTRL, skip = true)
      LoggerUtils.console("Bootstrap - Criando tabela de controle ...")
      executeQuery(CREATE_TABLE_ORACLE_CTRL, skip = true)
      LoggerUtils.console("Bootstrap - Concedendo grant ...")
      GRANT_ORACLE_CTRL.foreach(query => executeQuery(query))
      LoggerUtils.console("Bootstrap - Adicionando comentarios na tabela de controle ...")
      COMMENT_ORACLE_CTRL.foreach(query => executeQuery(query))
    }
    if (!checkTableExist(TABELA_TIP_GAR)) {
      LoggerUtils.console("Bootstrap - Criando tabela auxiliar TIP_GAR ...")
      executeQuery(CREATE_TABLE_TIP_GAR, skip = true)
      LoggerUtils.console("Bootstrap - Adicionando index TIP_GAR ...")
      executeQuery(PK_TIP_GAR, skip = true)
      LoggerUtils.console("Bootstrap - Concedendo grant ...")
      GRANT_TIP_GAR.foreach(query => executeQuery(query))
      LoggerUtils.console("Bootstrap - Adicionando comentarios na TIP_GAR ...")
      COMMENT_TIP_GAR.foreach(query => executeQuery(query))
      LoggerUtils.console("Bootstrap - Inserindo dados na TIP_GAR ...")
      INSERT_SCR_TIP_GAR.foreach(query => executeQuery(query))
    }
    if (!checkTableExist(TABELA_TIP_MDL)) {
      LoggerUtils.console("Bootstrap - Criando tabela auxiliar TIP_MDL ...")
      executeQuery(CREATE_TABLE_TIP_MDL, skip = true)
      LoggerUtils.console("Bootstrap - Adicionando index TIP_MDL ...")
      executeQuery(PK_TIP_MDL, skip = true)
      LoggerUtils.console("Bootstrap - Concedendo grant ...")
      GRANT_TIP_MDL.foreach(query => executeQuery(query))
      LoggerUtils.console("Bootstrap - Adicionando comentarios na TIP_MDL ...")
      COMMENT_TIP_MDL.foreach(query => executeQuery(query))
      LoggerUtils.console("Bootstrap - Inserindo dados na TIP_MDL ...")
      INSERT_SCR_TIP_MDL.foreach(query => executeQuery(query))
    }
  }
}
