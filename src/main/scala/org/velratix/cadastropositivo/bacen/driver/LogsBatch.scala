/*
 * Prints the control and log CSV data for inspection: up to 1000 control rows without the shipment
 * number and date columns, then the pipe-delimited log, with values left untruncated.
 */
package org.velratix.cadastropositivo.bacen.driver

import org.apache.spark.sql.SparkSession
import org.velratix.cadastropositivo.bacen.utils.DataframeUtils.{DataframeMethods, SessionMethods}
import org.velratix.cadastropositivo.bacen.utils.SparkUtils

object LogsBatch {
  def main(args: Array[String]): Unit = {
    val session: SparkSession = SparkUtils.getSession()

    session.readCsv("/logs/bacen-scr/ctl_cga/")
      .drop(List("num_rss", "dat_rss"))
      .show(1000, false)

    session.readCsv("/logs/bacen-scr/log/", "|")
      .show(false)

  }
}
