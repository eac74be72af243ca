/*
 * Thin wrappers over KuduContext writes. The master address is the EnvLoader host and port joined
 * with a colon. Each call that omits a context builds a new one on the current or newly created
 * SparkSession.
 */
package org.velratix.cadastropositivo.bacen.utils

import org.apache.spark.sql.{SparkSession, DataFrame}
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader
import org.apache.kudu.spark.kudu.KuduContext

object KuduUtils {

    def getConfigKudu():collection.mutable.Map[String, String]={
        val config = EnvLoader()

        collection.mutable.Map(
          "kudu.master" -> config
            .getString("kudu.master.host")
            .concat(":")
            .concat(config.getString("kudu.master.port"))
        )
    }

    /**
     * The default argument is evaluated on every call, so config is reloaded each time.
     */
    def getContextKudu(config:collection.mutable.Map[String, String]=getConfigKudu()):KuduContext={
        new KuduContext(config("kudu.master"),SparkSession.builder().getOrCreate().sparkContext)
    }

    def upsertRows(df: DataFrame, tablename: String, kuduContext:KuduContext=getContextKudu()):Unit={
        // The context's upsert inserts new keys and overwrites rows whose primary key already
        // exists.
        kuduContext.upsertRows(df, tablename)
  }

  def updateRows(df: DataFrame, tablename: String, kuduContext:KuduContext=getContextKudu()):Unit={
        kuduContext.updateRows(df, tablename)
  }
}
