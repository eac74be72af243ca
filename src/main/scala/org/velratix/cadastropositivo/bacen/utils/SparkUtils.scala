package org.velratix.cadastropositivo.bacen.utils

// imports spark
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession

// imports internos
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader
import org.velratix.cadastropositivo.bacen.constants.{EnvironmentConstants, SparkConstants}

/**
 * Classe de funções genéricas aos Jobs Spark
 */
object SparkUtils {

  /**
   * cria a configuração do spark de acordo com os parâmetros SPARK existentes na configuração do ambiente
   *
   * @param appName nome de identificação da aplicação
   *
   * @return SparkConf
   */
  def getConf(appName: String = "BACEN-SCR-BASE"): SparkConf = {

    // criação do objeto de configuração
    val conf: SparkConf = new SparkConf().setAppName(appName)

    // carrega a configuração do ambiente
    val config = EnvLoader()

    // definicoes da sessao no spark
    conf.set(SparkConstants.SPARK_SERIALIZER, config.getString(SparkConstants.SPARK_SERIALIZER_VALUE))
    conf.set(SparkConstants.SPARK_KRYOSERIALIZER_BUFFER_MAX, config.getString(SparkConstants.SPARK_KRYOSERIALIZER_BUFFER_MAX_VALUE))
    conf.set(SparkConstants.SPARK_SQL_CBO_ENABLED, config.getString(SparkConstants.SPARK_SQL_CBO_ENABLED_VALUE))
    // Set after the configured serializer entry. SparkConf keeps the last value set, so Kryo wins.
    conf.set(SparkConstants.SPARK_SERIALIZER, "org.apache.spark.serializer.KryoSerializer")
    // false makes Hive metastore Parquet tables read through the Hive SerDe instead of Spark's
    // built-in Parquet reader.
    conf.set("spark.sql.hive.convertMetastoreParquet", "false")
    conf.set("log4j.logger.org.apache.hadoop.metrics2","WARN")
    // In dynamic mode an overwrite into a partitioned table replaces only the partitions present
    // in the written data; all other partitions stay.
    conf.set("spark.sql.sources.partitionOverwriteMode", "dynamic")
    conf.set("spark.databricks.delta.vacuum.parallelDelete.enabled", "true") // habilita o vacum paralelo em deltas
    conf.set("spark.sql.extensions", "io.delta.sql.DeltaSparkSessionExtension")
    conf.set("spark.sql.catalog.spark_catalog", "org.apache.spark.sql.delta.catalog.DeltaCatalog")

    // define o master
    conf.setMaster(config.getString(SparkConstants.SPARK_MASTER_NAME_VALUE))

    // return
    conf
  }

  /**
   * Define a Sessão Spark e Log Level
   *
   * @param conf configurações do Spark
   *
   * @return SparkSession configurada
   */
  def getSession(conf: SparkConf = getConf()): SparkSession = {

    // configura a sessão do spark
    val session = SparkSession.builder.config(conf).getOrCreate()

    // load/read env
    val env = EnvLoader.env

    // define o nível de log de acordo com o ambiente (local ou não)
    if (env == EnvironmentConstants.LOCAL) session.sparkContext.setLogLevel("ERROR") else session.sparkContext.setLogLevel("INFO")

    // return
    session
  }

}
