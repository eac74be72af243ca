package org.velratix.cadastropositivo.bacen.constants

/**
 * Spark keys, each beside the settings path (under the environment block) that holds its value.
 */
object SparkConstants {

  val SPARK_SERIALIZER = "spark.serializer"
  val SPARK_SERIALIZER_VALUE = "spark.serializer"

  val SPARK_KRYOSERIALIZER_BUFFER_MAX = "spark.kryoserializer.buffer.max"
  val SPARK_KRYOSERIALIZER_BUFFER_MAX_VALUE = "spark.kryoserializer.buffer.max"

  val SPARK_SQL_CBO_ENABLED = "spark.sql.cbo.enabled"
  val SPARK_SQL_CBO_ENABLED_VALUE = "spark.sql.cbo.enabled"

  val SPARK_MASTER_NAME_VALUE = "spark.master"
}
