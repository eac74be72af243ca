/*
 * Gives the current instant as epoch seconds, and derives a partition count from a directory size
 * and the configured HDFS block size.
 */
package org.velratix.cadastropositivo.bacen.utils

import org.apache.hadoop.conf.Configuration

import java.time.{ZoneId, ZonedDateTime}

object CommonUtils {

  def getDateTimestamp(): Long = {
    val date = ZonedDateTime.now(ZoneId.of("America/Sao_Paulo"))
    date.toEpochSecond
  }

  def getRepartitionFactor(dir_size: Long, hadoop_conf: Configuration = new Configuration): Int = {
    val block_size = hadoop_conf.get("dfs.blocksize").toLong
    // Ceiling division, never below 1: 300 over a 128 block gives 3, size 0 gives 1.
    val factor = Math.ceil(dir_size.toDouble / block_size).toInt

    if (factor > 0) factor else 1
  }

}
