/*
 * Reads one Parquet dataset, prints its rows, schema and count, then tags each row with a seq_rss
 * value and writes two copies under fixed num_dat_rss literals, each with its own partition
 * layout.
 */
package org.velratix.cadastropositivo.bacen.driver

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions._
import org.velratix.cadastropositivo.bacen.utils.SparkUtils

object Sandbox2 {
  def main(args: Array[String]): Unit = {
    val spark: SparkSession = SparkUtils.getSession()

    val df = spark.read
      .parquet("/storage/parquet/cadpos/bcen/cltn")

    df.show(false)
    df.printSchema()

    println(df.count())

    // seq_rss is the id modulo 3 plus 1, so it falls in 1..3; persisted because both writes reuse
    // it.
    val df_row = df
      .withColumn("seq_rss", (monotonically_increasing_id() % 3) + 1)
      .persist()

    df_row.show(false)

    df_row
      .withColumn("num_dat_rss", lit(656315020230918L))
      .repartition(1)
      .write
      .partitionBy("num_dat_rss", "partition__id")
      .parquet("/storage/parquet/cadpos/bcen/cltn-1")

    // Unlike the first copy, this one also partitions by seq_rss.
    df_row
      .withColumn("num_dat_rss", lit(256314020230306L))
      .repartition(1)
      .write
      .partitionBy("num_dat_rss", "partition__id", "seq_rss")
      .parquet("/storage/parquet/cadpos/bcen/cltn-2")

  }
}
