/*
 * Merges a DataFrame into the Delta table stored at a path, matching rows on six key columns:
 * id_pln_exe, id_etp, num_rss, dat_rss, des_cga and id_tip_cga. upsertRows updates matched rows
 * and inserts unmatched ones, while updateRows only updates matches. Both retry when the error
 * message contains "concurrent" and otherwise rethrow it as a plain Exception.
 */
package org.velratix.cadastropositivo.bacen.utils

import io.delta.tables._
import org.apache.spark.sql._

object DeltalakeUtils {
    
    def upsertRows(df: DataFrame, tablename: String):Unit={

        val deltaTable = DeltaTable.forPath(tablename)
        // Key columns are dropped so a match rewrites only non-key columns; e.g. the six keys plus
        // vlr and sts give Map(vlr -> source.vlr, sts -> source.sts).
        val updateMap=df.drop("id_pln_exe",
                              "id_etp",
                              "num_rss",
                              "dat_rss",
                              "des_cga",
                              "id_tip_cga").columns.map(s=>s -> s"source.$s").toMap
        // Inserts copy every source column, keys included, so each must exist in the target by the
        // same name.
        val insertMap=df.columns.map(s=>s -> s"source.$s").toMap

        // Allows five attempts with a 15 s pause after each failed one but the last, so up to 60 s
        // of waiting. A conflict on the fifth attempt propagates.
        var retries=5
        while(retries>0){
            try {
                deltaTable
                .as("target")
                .merge(df.as("source"),
                    s"target.id_pln_exe = source.id_pln_exe AND "+
                    s"target.id_etp = source.id_etp AND "+
                    s"target.num_rss = source.num_rss AND "+
                    s"target.dat_rss = source.dat_rss AND "+
                    s"target.des_cga = source.des_cga AND "+
                    s"target.id_tip_cga = source.id_tip_cga")
                .whenMatched
                .updateExpr(updateMap)
                .whenNotMatched
                .insertExpr(insertMap)
                .execute()

                // Zero ends the loop once the merge has succeeded.
                retries=0

            } catch {
                case e:Throwable=>{
                // Retrying needs both "concurrent" in the message and at least one attempt left
                // after this one.
                if (e.getMessage.contains("concurrent") && retries > 1){
                        Thread.sleep(15000)
                        retries-=1
                }
                else{
                    // Only the message is kept, so the original exception type and stack trace are
                    // lost to callers.
                    throw new Exception(e.getMessage)
                }
                }
            }
        }

  }

    /**
     * Runs the same merge as upsertRows but with no insert clause, so source rows without a
     * matching key are ignored.
     */
    def updateRows(df: DataFrame, tablename: String):Unit={

        val deltaTable = DeltaTable.forPath(tablename)
        val updateMap=df.drop("id_pln_exe",
                              "id_etp",
                              "num_rss",
                              "dat_rss",
                              "des_cga",
                              "id_tip_cga").columns.map(s=>s -> s"source.$s").toMap

        // Same five-attempt, 15-second-pause retry scheme as upsertRows.
        var retries=5
        while(retries>0){
            try {
                deltaTable
                .as("target")
                .merge(df.as("source"),
                    s"target.id_pln_exe = source.id_pln_exe AND "+
                    s"target.id_etp = source.id_etp AND "+
                    s"target.num_rss = source.num_rss AND "+
                    s"target.dat_rss = source.dat_rss AND "+
                    s"target.des_cga = source.des_cga AND "+
                    s"target.id_tip_cga = source.id_tip_cga")
                .whenMatched
                .updateExpr(updateMap)
                .execute()

                retries=0

            } catch {
                case e:Throwable=>{
                if (e.getMessage.contains("concurrent") && retries > 1){
                        Thread.sleep(15000)
                        retries-=1
                }
                else{
                    throw new Exception(e.getMessage)
                }
                }
            }
        }

  }

}
