package registrar

import io.delta.tables.DeltaTable
import org.apache.spark.sql.types.StructType
import org.apache.spark.sql.{Row, SparkSession}
import org.velratix.cadastropositivo.bacen.config.{AwsEnv, LocalEnv}
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader
import org.velratix.cadastropositivo.bacen.constants.CommonConstants.CNPJ_BACEN
import org.velratix.cadastropositivo.bacen.constants.FlowControlConstants._
import org.velratix.cadastropositivo.bacen.driver.RemessaBatch
import org.velratix.cadastropositivo.bacen.utils.{CommonUtils, LoggerUtils, SparkUtils}

/**
 * Stand-in for the upstream system that registers a remessa: opens its row at a stage of the
 * flow-control table of the SCALA_ENV environment. The local and AWS Delta control tables are
 * created when missing; the Kudu one is created by stubs/kudu.sh.
 *
 * Arguments: controle|validacao|oracle NNNyyyyMMdd (remessa number, then its date)
 */
object Registrar {

  /** The columns Sandbox writes. */
  val COLUMNS = "cnpj_fnt BIGINT, id_pln_exe BIGINT, id_etp BIGINT, num_rss BIGINT, dat_rss STRING, " +
    "des_cga STRING, id_tip_cga BIGINT, dat_ini_prt TIMESTAMP, qtd BIGINT, dat_fim_prt TIMESTAMP, num_particao BIGINT"

  /** Stage id and the description that the stage's own job closes the row with. */
  val STAGES = Map(
    "controle" -> (ID_ETP_CONTROLE, "RECEBIMENTO REMESSA"),
    "validacao" -> (ID_ETP_VALIDACAO, "PROCESSAMENTO REGRAS"),
    "oracle" -> (ID_ETP_ORACLE, "INSERT ORACLE"))

  def main(args: Array[String]): Unit = {
    val (id_etp, des_cga) = STAGES(args(0))
    val (num_rss, dat_rss) = RemessaBatch.init(args(1))
    if (dat_rss == "") throw new IllegalArgumentException(s"Remessa invalida: ${args(1)}")

    val spark = SparkUtils.getSession()
    EnvLoader.get() match {
      case LocalEnv => createTable(spark, LocalEnv.TABELA_DELTALAKE)
      case AwsEnv => createTable(spark, TABELA_DELTALAKE_S3)
      case _ =>
    }

    LoggerUtils.flowRow(spark, CNPJ_BACEN, ID_PLN_EXE, id_etp, num_rss, dat_rss, des_cga, ID_TIP_CGA_PARQUET,
      dat_ini_prt = CommonUtils.getDateTimestamp)
    println(s"Remessa $num_rss $dat_rss aberta na etapa ${args(0)}")
  }

  def createTable(spark: SparkSession, path: String): Unit =
    if (!DeltaTable.isDeltaTable(spark, path))
      spark.createDataFrame(spark.sparkContext.emptyRDD[Row], StructType.fromDDL(COLUMNS))
        .write.format("delta").save(path)
}
