package org.velratix.cadastropositivo.bacen

import java.io.ByteArrayOutputStream

import org.apache.hadoop.fs.Path
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.velratix.cadastropositivo.bacen.config.LocalEnv
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader
import org.velratix.cadastropositivo.bacen.constants.{CommonConstants => C}
import org.velratix.cadastropositivo.bacen.utils.SparkUtils
import registrar.Registrar

/**
 * Test helper. The tests use the local folders the jobs use (/storage, /logs) and reset them first.
 */
object TestSupport {

  lazy val spark: SparkSession = SparkUtils.getSession()

  /** Removes the local control table, the log folder and this program's data in the mapped buckets. */
  def reset(): Unit =
    Seq(LocalEnv.TABELA_DELTALAKE, "/logs/bacen-scr/log", C.PATH_REMESSA, C.PATH_VALIDA, C.PATH_INVALIDA, C.PATH_REMESSA_XML)
      .foreach(delete)

  def delete(path: String): Unit = {
    val p = new Path(path)
    p.getFileSystem(spark.sparkContext.hadoopConfiguration).delete(p, true)
  }

  def exists(path: String): Boolean = {
    val p = new Path(path)
    p.getFileSystem(spark.sparkContext.hadoopConfiguration).exists(p)
  }

  /** Opens a remessa (NNNyyyyMMdd) at a stage, as the upstream system does. */
  def open(stage: String, remessa: String): Unit = Registrar.main(Array(stage, remessa))

  def count(path: String): Long = spark.read.parquet(path).count()

  /** The remessa's flow rows of one stage. */
  def flow(num_rss: Long, id_etp: Long): DataFrame =
    EnvLoader.get().flowSelect(spark).where(col("num_rss") === num_rss && col("id_etp") === id_etp)

  /** For each of the remessa's rows at the stage, whether it is closed. */
  def closed(num_rss: Long, id_etp: Long): Seq[Boolean] =
    flow(num_rss, id_etp).select(col("dat_fim_prt").isNotNull).collect().map(_.getBoolean(0)).toSeq

  /** The entries LocalEnv.log wrote. */
  def logs(): DataFrame =
    spark.read.option("header", true).option("sep", "|").option("multiLine", true).csv("/logs/bacen-scr/log")

  def stdout(run: => Unit): String = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(run)
    out.toString("UTF-8")
  }
}
