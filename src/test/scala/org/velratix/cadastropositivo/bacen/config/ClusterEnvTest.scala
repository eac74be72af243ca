/*
 * Runs ClusterEnv against a Kudu cluster of one master and one tablet server started from the
 * kudu-binary jar, with the control table created by hand. Two upserts of one key must merge into
 * a single row, and a third frame without dat_ini_prt, for a num_rss not in the table, must throw.
 * A log call is then checked in the file of SPCLogService. The system properties naming the master
 * must be set, and the config caches cleared, before ClusterEnv reads its settings; the test is
 * skipped on processors other than x86-64.
 */
package org.velratix.cadastropositivo.bacen.config

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}
import java.util.Arrays.asList

import com.typesafe.config.ConfigFactory
import org.apache.kudu.client.{CreateTableOptions, KuduClient}
import org.apache.kudu.test.cluster.{KuduBinaryJarExtractor, MiniKuduCluster}
import org.apache.kudu.{ColumnSchema, Schema, Type}
import org.apache.spark.sql.functions.{current_timestamp, lit}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test
import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants._
import org.velratix.spclog.service.SPCLogService

class ClusterEnvTest {

  /** The servers run with no cloud metadata lookups and no clock synchronisation. */
  val flags = Seq("--time_source=system_unsync", "--unlock_unsafe_flags", "--unlock_experimental_flags",
    "--wall_clock_jump_detection=disabled", "--cloud_aws_instance_id_url=http://127.0.0.1:9/",
    "--cloud_azure_instance_id_url=http://127.0.0.1:9/", "--cloud_gce_instance_id_url=http://127.0.0.1:9/",
    "--cloud_openstack_metadata_url=http://127.0.0.1:9/", "--webserver_interface=127.0.0.1")

  /**
   * kudu-binary from the test classpath, unpacked under target/kudu and started through a script
   * that puts its own libraries first.
   */
  def kuduBinDir(): String = {
    // Writes a shell wrapper that puts the unpacked lib folder on LD_LIBRARY_PATH and SASL_PATH
    // and then execs the real binary with all arguments; $$ escapes the dollar inside the
    // interpolated string. The wrapper's folder is returned, since kuduBinDir names a folder
    // holding an executable called kudu.
    val root = Paths.get("target", "kudu").toAbsolutePath
    val binary = new KuduBinaryJarExtractor().extractKuduBinaryArtifact(root.toString)
    val lib = Paths.get(binary.getBinDir).resolveSibling("lib")
    val script = Files.createDirectories(root.resolve("bin")).resolve("kudu")
    Files.write(script, s"""#!/bin/sh\nexport LD_LIBRARY_PATH=$lib SASL_PATH=$lib/sasl2\nexec ${binary.getBinDir}/kudu "$$@"\n"""
      .getBytes(StandardCharsets.UTF_8))
    // Without the execute bit the cluster could not launch the wrapper.
    script.toFile.setExecutable(true)
    script.getParent.toString
  }

  def column(name: String, kind: Type, key: Boolean = false): ColumnSchema =
    // Key columns cannot be null, so nullability is the negation of key.
    new ColumnSchema.ColumnSchemaBuilder(name, kind).key(key).nullable(!key).build()

  /** The control table as stubs/kudu.sh creates it. */
  def createTable(masters: String): Unit = {
    // The six key columns match the identity columns of the flow frames; rows hash into two
    // partitions on num_rss with one replica, as only one tablet server runs.
    val schema = new Schema(asList(column("id_pln_exe", Type.INT64, true), column("id_etp", Type.INT64, true),
      column("num_rss", Type.INT64, true), column("dat_rss", Type.STRING, true), column("des_cga", Type.STRING, true),
      column("id_tip_cga", Type.INT64, true), column("cnpj_fnt", Type.INT64), column("qtd", Type.INT64),
      column("num_particao", Type.INT64), column("dat_ini_prt", Type.UNIXTIME_MICROS), column("dat_fim_prt", Type.UNIXTIME_MICROS)))
    val client = new KuduClient.KuduClientBuilder(masters).build()
    try client.createTable(TABELA_CONTROLE_CARGA, schema,
      new CreateTableOptions().addHashPartitions(asList("num_rss"), 2).setNumReplicas(1))
    finally client.close()
  }

  @Test def flowRowsAreUpsertedOrOnlyUpdatedInKuduAndLogsGoToTheSpcLog(): Unit = {
    val arch = System.getProperty("os.arch")
    // The jar carries a linux-x86_64 binary only; assumeTrue skips the test rather than failing
    // it.
    assumeTrue(Set("amd64", "x86_64")(arch), s"kudu-binary linux-x86_64 cannot run on this processor ($arch)")
    System.setProperty("kuduBinDir", kuduBinDir())
    val builder = new MiniKuduCluster.MiniKuduClusterBuilder().numMasterServers(1).numTabletServers(1)
    flags.foreach { flag => builder.addMasterServerFlag(flag); builder.addTabletServerFlag(flag) }
    val cluster = builder.build()
    try {
      // With one master the address string is a single host:port pair.
      val Array(host, port) = cluster.getMasterAddressesAsString.split(":")
      System.setProperty("local.kudu.master.host", host)
      System.setProperty("local.kudu.master.port", port)
      // ConfigFactory caches system properties, so without this the new host and port would not be
      // seen.
      ConfigFactory.invalidateCaches()
      createTable(cluster.getMasterAddressesAsString)

      val spark = org.velratix.cadastropositivo.bacen.TestSupport.spark
      import spark.implicits._
      def key(num_rss: Long) = Seq((ID_PLN_EXE, ID_ETP_VALIDACAO, num_rss, "20230715", "PROCESSAMENTO REGRAS", ID_TIP_CGA_PARQUET))
        .toDF("id_pln_exe", "id_etp", "num_rss", "dat_rss", "des_cga", "id_tip_cga")

      ClusterEnv.flowUpsert(key(900).withColumn("qtd", lit(0L)).withColumn("dat_ini_prt", current_timestamp()))
      ClusterEnv.flowUpsert(key(900).withColumn("qtd", lit(5L)).withColumn("dat_fim_prt", current_timestamp()))
      assertThrows(classOf[Exception], () => ClusterEnv.flowUpsert(key(901).withColumn("qtd", lit(1L))))

      val rows = ClusterEnv.flowSelect(spark).collect()
      assertEquals(Seq(900L), rows.map(_.getAs[Long]("num_rss")).toSeq)
      assertEquals(5L, rows.head.getAs[Long]("qtd"))
      assertNotNull(rows.head.getAs("dat_ini_prt"))
      assertNotNull(rows.head.getAs("dat_fim_prt"))

      val message = s"entrada ${System.nanoTime}"
      // The nanoTime in the message makes the match below unique to this run even if the log file
      // keeps older lines.
      ClusterEnv.log("BATCH", "Bacen-SCR-Base", "FIM_ERRO", message, "Remessa: 90020230715", "anl", spark)
      // The entry is pipe-separated: user, type, application, status, message and file name.
      assertTrue(new String(Files.readAllBytes(SPCLogService.FILE), StandardCharsets.UTF_8)
        .contains(s"|anl|BATCH|Bacen-SCR-Base|FIM_ERRO|$message|Remessa: 90020230715"))
    } finally cluster.close()
  }
}
