/*
 * Loads an XML remittance file into Spark DataFrames and reshapes them into target tables. getHead
 * parses the header tag's attributes. getCli reads client elements, getOp explodes operations out
 * of getCli's result, and getGar explodes guarantees out of getOp's result, so they run in that
 * order and carry parent ids forward. The transform methods then strip the underscore prefix and
 * rename columns, and addCommonColumns stamps remittance metadata.
 */
package org.velratix.cadastropositivo.bacen.business

import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.sql.functions.{col, explode, lit, monotonically_increasing_id, concat, to_timestamp}
import org.apache.spark.sql.types.{LongType, TimestampType}
import org.velratix.cadastropositivo.bacen.constants.CommonConstants
import org.velratix.cadastropositivo.bacen.model.StructModel
import org.velratix.cadastropositivo.bacen.utils.CommonUtils.getDateTimestamp
import org.velratix.cadastropositivo.bacen.utils.DataframeUtils.{DataframeMethods, SessionMethods}

object ScrBusiness {

  /**
   * Each entry is a source=target pair handed to renameColumns, where the source is the attribute
   * name with its leading underscore removed.
   */
  val HeadColumns: List[String] = List(
    "DtBase=dat_bas",
    "DtAtualBase=dat_atu_bas",
    "NrRemessa=num_rss",
    "Parte=seq_rss"
  )

  val CliColumns: List[String] = List(
    "Cd=doc_cli",
    "IniRelactCli=ini_rlc_cli",
    "Tp=tip_cli"
  )

  val OpColumns: List[String] = List(
    "Cd=doc_cli",
    "Tp=tip_cli",
    "CNPJ=fnt_ori",
    "DetCli=det_cli",
    "DtContr=dat_ctr",
    "DtVencOp=dat_vct_opr",
    "DtaProxParcela=dat_prx_pcl",
    "Mod=mdl_opr",
    "QtdParcelas=qtd_pcl",
    "VlrCA=vlr_crt_ati",
    "VlrCAVencerAte90=vlr_crt_vct_int_um",
    "VlrCAVencer91a360=vlr_crt_vct_int_dois",
    "VlrCAVencer361a1080=vlr_crt_vct_int_tres",
    "VlrCAVencer1081a1800=vlr_crt_vct_int_qtr",
    "VlrCAVencer1801a5400=vlr_crt_vct_int_cco",
    "VlrCAVencerAcima5400=vlr_crt_vct_int_seis",
    "VlrContr=vlr_ctr",
    "VlrProxParcela=vlr_prx_pcl",
    "IPOC=ipoc",
    "Contrt=num_ctr"
  )

  val GarColumns: List[String] = List(
    "Cd=doc_cli",
    "TpCli=tip_cli",
    "CNPJ=fnt_ori",
    "Mod=mdl_opr",
    "Contrt=num_ctr",
    "Tp=tip_gar",
    "Qtd=qtd"
  )

  def transformHead(df: DataFrame): DataFrame = {
    val df_final = df
      .select("_DtBase", "_DtAtualBase", "_NrRemessa", "_Parte")
      .removePrefix("_")
      .renameColumns(HeadColumns)

    df_final.showLog("DEBUG")

    df_final
  }

  /**
   * Drops the nested Op array, because getOp and transformOp handle operations separately.
   */
  def transformCli(df: DataFrame): DataFrame = {
    val df_final = df
      .drop("Op")
      .removePrefix("_")
      .renameColumns(CliColumns)
      .withColumn("ini_rlc_cli", col("ini_rlc_cli").cast(TimestampType))

    df_final.showLog("DEBUG")

    df_final
  }

  def transformOp(df: DataFrame): DataFrame = {

    val df_final = df
      .drop("Gar")
      .removePrefix("_")
      .renameColumns(OpColumns)
      .withColumn("dat_ctr", col("dat_ctr").cast(TimestampType))
      .withColumn("dat_vct_opr", col("dat_vct_opr").cast(TimestampType))
      .withColumn("dat_prx_pcl", col("dat_prx_pcl").cast(TimestampType))

    df_final.showLog("DEBUG")

    df_final
  }

  def transformGar(df: DataFrame): DataFrame = {
    val df_final = df
      .removePrefix("_")
      .renameColumns(GarColumns)

    df_final.showLog("DEBUG")

    df_final
  }

  def getHead(path: String, spark: SparkSession): DataFrame = {
    import spark.implicits._

    // The DocR366 tag must appear within these five lines; otherwise indexOf returns -1 and
    // substring throws.
    var str = spark.read.text(path)
      .limit(5) // Limita a 5 linhas
      .collect()
      .map(_.getString(0))
      .mkString("\n")

    // Turns the header tag into a self-closing element so it parses on its own
    str = str.substring(str.indexOf("<DocR366"), str.length).replace(">", "/>")

    // After the replace, the first > closes the now self-closing DocR366 tag, so this slice holds
    // just that element.
    val strNew = str.substring(str.indexOf("<DocR366"), str.indexOf(">") + 1)

    val xmlStr = scala.xml.XML.loadString(strNew)
    var rowList = List[(Int, Long, String, String)]()

    xmlStr.foreach { n =>
      // A missing attribute makes get throw, and a non-numeric Parte or NrRemessa makes toInt or
      // toLong throw.
      rowList = List((n.attribute("Parte").get.toString.toInt,
        n.attribute("NrRemessa").get.toString.toLong,
        n.attribute("DtAtualBase").get.toString,
        n.attribute("DtBase").get.toString))
    }

    rowList.toDF("Parte", "NrRemessa", "DtAtualBase", "DtBase")
      .addPrefix("_")
  }

  def getCli(path: String, spark: SparkSession, offset: Long): DataFrame = {
    // monotonically_increasing_id gives unique, increasing but non-consecutive ids across
    // partitions. Adding 1 and the offset keeps them above offset, so with offset 500 the first
    // row of the first partition gets 501.
    spark.readXML(path, "Cli", StructModel.getStructFull)
      .withColumn("_id_rss_cli", monotonically_increasing_id + 1L + offset)
  }

  def getOp(df: DataFrame, offset: Long): DataFrame = {
    // explode drops clients whose op array is null or empty, and each kept row carries its
    // client's _Cd, _Tp and _id_rss_cli.
    df.select(col("_Cd"), col("_Tp"), col("_id_rss_cli"), explode(col("op")))
      .select("_Cd", "_Tp", "_id_rss_cli", "col.*")
      .drop("_VALUE")
      .withColumn("_id_rss_opr", monotonically_increasing_id + 1L + offset)
  }

  def getGar(df: DataFrame, offset: Long): DataFrame = {
    // The client _Tp becomes _TpCli because each guarantee struct brings its own _Tp; operations
    // without guarantees vanish in explode.
    df.select(col("_Cd"), col("_Tp").as("_TpCli"), col("_id_rss_cli"), col("_id_rss_opr"), col("_CNPJ"), col("_Mod"), col("_Contrt"), explode(col("Gar")))
      .select("_Cd", "_TpCli", "_CNPJ", "_Mod", "_Contrt", "_id_rss_cli", "_id_rss_opr", "col.*")
      .drop("_VALUE")
      .withColumn("_id_rss_gar", monotonically_increasing_id + 1L + offset)
  }

  /**
   * Curried so it can be passed to DataFrame.transform. num_dat_rss joins both values as text, so
   * 12 and "ab" give "12ab".
   */
  def addCommonColumns(part: Long, num_rss: Long, dat_rss: String, dat_atu_bas: String, partition: Boolean = false)(df: DataFrame): DataFrame = {

    val handleDf = df
      .withColumn("num_rss", lit(num_rss))
      .withColumn("dat_rss", lit(dat_rss))
      .withColumn("num_dat_rss", concat(lit(num_rss), lit(dat_rss)))
      .withColumn("dat_inc", to_timestamp(lit(getDateTimestamp)))
      .withColumn("seq_rss", lit(part))
      .withColumn("id_rss_his", lit(part))
      .withColumn("dat_atu_bas", to_timestamp(lit(dat_atu_bas)))

    // The partition option needs a doc_cli column; its remainder picks the bucket, so with a
    // factor of 10, 1234 gives 4.
    if (partition) handleDf.withColumn("partition__id", (col("doc_cli") % CommonConstants.PARTITION_FACTOR).cast(LongType)) else handleDf

  }
}
