/*
 * Loads trusted sets into the configured database through InsertOracleBatch and checks the tables,
 * counts and control rows it leaves. fresh shuts the database down, deletes its file, writes the
 * credentials secret under the configured key and copies the CNPJ names sample into place;
 * writeTrusted saves one remessa's trusted sets through ScrService. The first test loads two
 * remessas in turn, so the second must replace the client and operation data while CTL_SCR keeps
 * both, then writes the secret under another key so a third run fails. The second test checks that
 * an empty guarantee set still yields SCR_GAR.
 */
package org.velratix.cadastropositivo.bacen.driver

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Paths}
import java.sql.DriverManager
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import org.apache.spark.sql.functions.{col, lit}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.velratix.cadastropositivo.bacen.TestSupport._
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader
import org.velratix.cadastropositivo.bacen.constants.CommonConstants._
import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants.ID_ETP_ORACLE
import org.velratix.cadastropositivo.bacen.service.ScrService
import org.velratix.cadastropositivo.bacen.utils.DataframeUtils.DataframeMethods

class InsertOracleBatchTest {
  import spark.implicits._

  val conf = EnvLoader()
  /**
   * The configured oracle.key is base64 text; its decoded form is the AES key the secret is
   * encrypted under.
   */
  val key = new String(Base64.getDecoder.decode(conf.getString("oracle.key")), UTF_8)

  /** The secret as the credentials are kept: AES under the key, then base64 twice. */
  def writeSecret(aesKey: String): Unit = {
    // ECB with PKCS5 padding, the same transformation EncryptionUtils.decrypt uses.
    val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(UTF_8), "AES"))
    // Each value is encrypted, then base64-encoded, then the base64 text is encoded again.
    def secret(text: String) = Base64.getEncoder.encodeToString(
      Base64.getEncoder.encodeToString(cipher.doFinal(text.getBytes(UTF_8))).getBytes(UTF_8))
    val file = Paths.get(conf.getString("secrets.dir"), CREDENTIALS_SECRET_NAME)
    Files.createDirectories(file.getParent)
    // The user and password match the ones the query helper logs in with, so a successful load
    // proves the secret was decrypted.
    Files.write(file, s"""{"username":"${secret("scr")}","password":"${secret("scr-pass")}"}""".getBytes(UTF_8))
  }

  /** Trusted sets of a remessa: its first `clients` clients, one operation each from source fnt, `guarantees` (0 or 1) guarantees. */
  def writeTrusted(num_rss: Long, dat_rss: String, clients: Int, fnt: Long, guarantees: Int = 1): Unit = {
    val service = new ScrService(spark, num_rss, dat_rss)
    service.save(Seq(("2023-06", "2023-07-10", num_rss, dat_rss)).toDF("dat_bas", "dat_atu_bas", "num_rss", "dat_rss")
      .castToTimestamp("dat_atu_bas"), FLAG_HTRC, FLAG_VLDO)
    // take(clients) keeps the first one or two clients, one of each type.
    val cli = Seq((1L, "52998224725", 1L), (2L, "11222333", 2L)).take(clients).toDF("id_rss_cli", "doc_cli", "tip_cli")
    service.save(cli.withColumn("ini_rlc_cli", lit("2020-01-15")).castToTimestamp("ini_rlc_cli"), FLAG_CLTN, FLAG_VLDO)
    val values = Seq("vlr_crt_ati", "vlr_crt_vct_int_um", "vlr_crt_vct_int_dois", "vlr_crt_vct_int_tres",
      "vlr_crt_vct_int_qtr", "vlr_crt_vct_int_cco", "vlr_crt_vct_int_seis", "vlr_ctr", "vlr_prx_pcl")
    // One operation per client with id_rss_opr equal to id_rss_cli and every amount column set to
    // 10.5.
    val opr = values.foldLeft(cli.select(col("id_rss_cli").as("id_rss_opr"), col("id_rss_cli")))((df, c) => df.withColumn(c, lit(10.5)))
      .withColumn("fnt_ori", lit(fnt)).withColumn("det_cli", lit(null).cast("string")).withColumn("mdl_opr", lit("0203"))
      .withColumn("qtd_pcl", lit(12L)).withColumn("ipoc", lit("IPOC")).withColumn("num_ctr", lit("CTR"))
      .withColumn("dat_ctr", lit("2023-01-10")).withColumn("dat_vct_opr", lit("2025-01-10")).withColumn("dat_prx_pcl", lit("2023-08-10"))
      .castToTimestamp("dat_ctr", "dat_vct_opr", "dat_prx_pcl")
    service.save(opr, FLAG_OPRC, FLAG_VLDO)
    // take(guarantees) with 0 leaves an empty frame that still carries the guarantee columns.
    service.save(Seq((1L, 1L, "0424", 1L)).take(guarantees).toDF("id_rss_opr", "id_rss_gar", "tip_gar", "qtd"), FLAG_GRNT, FLAG_VLDO)
  }

  def query(sql: String): Seq[Any] = {
    val conn = DriverManager.getConnection(conf.getString("oracle.url"), "scr", "scr-pass")
    try {
      val rs = conn.createStatement().executeQuery(sql)
      // Reads the first column of each row until next returns false.
      Iterator.continually(rs).takeWhile(_.next()).map(_.getObject(1)).toList
    } finally conn.close()
  }

  def tables(): Seq[Any] =
    query("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'SCRBACEN' ORDER BY TABLE_NAME")

  /** An empty Oracle database, the secret under the configured key and the CNPJ names in place. */
  def fresh(): Unit = {
    reset()
    // SHUTDOWN closes the database even where a failed run left its connection open.
    DriverManager.getConnection(conf.getString("oracle.url"), "scr", "scr-pass").createStatement().execute("SHUTDOWN")
    // Removing the file after SHUTDOWN makes the next connection start with an empty database.
    delete(conf.getString("oracle.db").stripPrefix("file:") + ".mv.db")
    writeSecret(key)
    // Overwrite replaces any CNPJ names left by an earlier run.
    spark.read.parquet(getClass.getResource("/cnpj").toString).write.mode("overwrite").parquet(PATH_CNPJ)
  }

  @Test def loadsTheTrustedDataAndSwapsTheStageTablesIn(): Unit = {
    fresh()

    writeTrusted(700, "20230715", 2, 33000167L)
    open("oracle", "70020230715")
    InsertOracleBatch.main(Array())

    // Exactly these seven tables remain, so no stage table is left behind after the swap.
    assertEquals(Seq("CTL_SCR", "SCR_CLI", "SCR_FTRO_FONT", "SCR_GAR", "SCR_OPR", "SCR_TIP_GAR", "SCR_TIP_MDL"), tables())
    // Two clients, two operations, one guarantee and one source row for the single source.
    assertEquals(Seq(2L, 2L, 1L, 1L), Seq("SCR_CLI", "SCR_OPR", "SCR_GAR", "SCR_FTRO_FONT")
      .flatMap(t => query(s"SELECT COUNT(*) FROM SCRBACEN.$t")))
    assertEquals(Seq(700), query("SELECT NUM_RSS FROM SCRBACEN.CTL_SCR").map(_.asInstanceOf[Number].intValue))
    // The live table keeps the stage table's definition, not one made up from the frame.
    assertEquals(Seq(67), query("SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS " +
      "WHERE TABLE_SCHEMA = 'SCRBACEN' AND TABLE_NAME = 'SCR_OPR' AND COLUMN_NAME = 'IPOC'").map(_.asInstanceOf[Number].intValue))
    assertEquals(Seq(true), closed(700, ID_ETP_ORACLE))
    // One log entry per source, named by its CNPJ.
    assertEquals(1L, logs().where(col("nom_arq") === "Fonte: 33000167").count())

    writeTrusted(701, "20230815", 1, 11222333L)
    open("oracle", "70120230815")
    InsertOracleBatch.main(Array())

    assertEquals(Seq("CTL_SCR", "SCR_CLI", "SCR_FTRO_FONT", "SCR_GAR", "SCR_OPR", "SCR_TIP_GAR", "SCR_TIP_MDL"), tables())
    // The second remessa's single client and operation replace the first's two, and the source
    // name is taken from the CNPJ sample for source 11222333.
    assertEquals(Seq(1L, 1L, "EMPRESA FICTICIA LTDA"), Seq("SELECT COUNT(*) FROM SCRBACEN.SCR_CLI",
      "SELECT COUNT(*) FROM SCRBACEN.SCR_OPR", "SELECT NOME_RZAO_SOCL FROM SCRBACEN.SCR_FTRO_FONT").flatMap(query))
    // The control table accumulates, holding both remessa numbers.
    assertEquals(Seq(700, 701), query("SELECT NUM_RSS FROM SCRBACEN.CTL_SCR ORDER BY NUM_RSS").map(_.asInstanceOf[Number].intValue))

    // The secret is now under a key different from the configured one, so it cannot be decrypted;
    // the run fails, the Oracle row stays open and FIM_ERRO is logged.
    writeSecret("another-key-1234")
    open("oracle", "70220230915")
    assertThrows(classOf[Exception], () => InsertOracleBatch.main(Array()))

    assertEquals(Seq(false), closed(702, ID_ETP_ORACLE))
    assertEquals(1L, logs().where(col("sta_apc") === "FIM_ERRO" && col("nom_arq") === "Remessa: 70220230915").count())
  }

  @Test def aRemessaWithNoTrustedGuaranteesLoadsAnEmptyGuaranteeTable(): Unit = {
    fresh()
    writeTrusted(703, "20231015", 1, 33000167L, guarantees = 0)
    open("oracle", "70320231015")
    InsertOracleBatch.main(Array())

    // An empty guarantee set still creates SCR_GAR with 0 rows, and the control row and stage
    // closing go ahead as usual.
    assertEquals(Seq(1L, 1L, 0L), Seq("SCR_CLI", "SCR_OPR", "SCR_GAR").flatMap(t => query(s"SELECT COUNT(*) FROM SCRBACEN.$t")))
    assertEquals(Seq(703), query("SELECT NUM_RSS FROM SCRBACEN.CTL_SCR").map(_.asInstanceOf[Number].intValue))
    assertEquals(Seq(true), closed(703, ID_ETP_ORACLE))
  }
}
