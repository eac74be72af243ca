/*
 * Resets a Delta table to a single baseline row, then drives a fixed script of flow and step calls
 * against it while printing progress. After the reset, main calls `flow.init`. It then alternates
 * `step.recoverStep`, which logs and prints the partitions still to go, with `flow.partition` for
 * seven labelled inserts. Finally it sets `flow.num_particao` to 1 and runs the same seven inserts
 * again. `showDelta` prints what `EnvLoader`'s `flowSelect` returns.
 */
package org.velratix.cadastropositivo.bacen.driver

import org.apache.spark.sql.types.{DataTypes, StructField, StructType}
import org.apache.spark.sql.Row
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader
import org.velratix.cadastropositivo.bacen.constants.CommonConstants._
import org.velratix.cadastropositivo.bacen.service.{FlowService, StepService}
import org.velratix.cadastropositivo.bacen.utils.{LoggerUtils, SparkUtils}
object Sandbox {
  /**
   * Initialised when the object is first touched, so `main` and `showDelta` share one session.
   */
  val spark = SparkUtils.getSession()
  val table = "/storage/delta_lake/bacen"
  def main(args: Array[String]) = {

    // Both services are lazy, so neither constructor runs until first use. `flow` is built at
    // `flow.init` and `step` at the first `recoverStep`, which means both are built after the
    // baseline row is written.
    lazy val step = new StepService(spark,1,"14072023")
    lazy val flow = new FlowService(spark,1,"14072023")
    // There are eleven nullable columns. Nullability matters because the baseline row leaves both
    // timestamp columns null.
    val schema = StructType(Array(
      StructField("cnpj_fnt",DataTypes.LongType,true),
      StructField("id_pln_exe",DataTypes.LongType,true),
      StructField("id_etp",DataTypes.LongType,true),
      StructField("num_rss",DataTypes.LongType,true),
      StructField("dat_rss",DataTypes.StringType,true),
      StructField("des_cga",DataTypes.StringType,true),
      StructField("id_tip_cga",DataTypes.LongType,true),
      StructField("dat_ini_prt",DataTypes.TimestampType,true),
      StructField("qtd",DataTypes.LongType,true),
      StructField("dat_fim_prt",DataTypes.TimestampType,true),
      StructField("num_particao",DataTypes.LongType,true)
    ))
    println("Inserindo linha de base ")
    // Values must match the schema column by column in order. The `L` suffixes make the numbers
    // Long so they fit the LongType columns.
    val data  = Seq(Row(0L,0L,0L,0L,"23062023","DEFAULT",0L,null,0L,null,0L))
    val df= spark.createDataFrame(spark.sparkContext.parallelize(data),schema)
    // Overwrite mode replaces whatever the table at this path already held, so each run starts
    // from this one row.
    df.write.format("delta").mode("Overwrite").save(table)
    // Prints the `flowSelect` result once the reset is done.
    showDelta()

    println("Inserindo linhas de base: ")
    flow.init()
    // The log lines below read `particao` and `step` right after this call, so they show whatever
    // this call leaves in place.
    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    // The range is half-open and starts at the recovered partition. For example, with `particao` 2
    // and a factor of 4 it prints 2 and 3. If `particao` has already reached `PARTITION_FACTOR`,
    // nothing is printed.
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)

    }

    // Each insert passes a label, a group flag, a validity flag and a quantity of 1. The same pair
    // of groups is repeated with `FLAG_VLDO` and then `FLAG_IVLD`.
    flow.partition("INSERT CLIENTE TRUSTED",FLAG_CLTN,FLAG_VLDO,1)

    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)

    }

    flow.partition("INSERT CLIENTE GARBAGE",FLAG_CLTN,FLAG_IVLD,1)

    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)

    }

    flow.partition("INSERT OPERACAO TRUSTED",FLAG_OPRC,FLAG_VLDO,1)

    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)

    }

    flow.partition("INSERT OPERACAO GARBAGE",FLAG_OPRC,FLAG_IVLD,1)

    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)

    }
    flow.partition("INSERT GARANTIA TRUSTED",FLAG_GRNT,FLAG_VLDO,1)

    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)

    }
    flow.partition("INSERT GARANTIA GARBAGE",FLAG_GRNT,FLAG_IVLD,1)

    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)

    }
    // Only one flag is passed, and `qtd` is named, so the second flag parameter falls back to its
    // default.
    flow.partition("INSERT OCORRENCIAS ERROS",FLAG_ERRO,qtd=1)
    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)

    }

    println("========== proxima partition")

    // `num_particao` is a settable field. Every `partition` call after this line runs with it set
    // to 1, while the first round used whatever value the flow held before.
    flow.num_particao = 1
    // From here the first round's sequence of seven inserts repeats under the new partition
    // number.
    flow.partition("INSERT CLIENTE TRUSTED",FLAG_CLTN, FLAG_VLDO,qtd = 1)

    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)

    }

    flow.partition("INSERT CLIENTE GARBAGE",FLAG_CLTN, FLAG_IVLD,qtd = 1)

    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)

    }

    flow.partition("INSERT OPERACAO TRUSTED", FLAG_OPRC, FLAG_VLDO,qtd = 1)

    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)

    }

    flow.partition("INSERT OPERACAO GARBAGE",FLAG_OPRC, FLAG_IVLD,qtd = 1)

    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)

    }
    flow.partition("INSERT GARANTIA TRUSTED",FLAG_GRNT, FLAG_VLDO,qtd = 1)

    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)
    }
    flow.partition("INSERT GARANTIA GARBAGE",FLAG_GRNT, FLAG_IVLD,qtd = 1)
    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)

    }
    // This is the last insert of the second round, again relying on the default for the second
    // flag.
    flow.partition("INSERT OCORRENCIAS ERROS",FLAG_ERRO,qtd=1)

    step.recoverStep()
    LoggerUtils.console(s"Iniciando de particao: ${step.particao}")
    LoggerUtils.console(s"Inciciando de step: ${step.step}")
    // `main` ends once this final recovered range has been printed.
    for (idx <- step.particao until  PARTITION_FACTOR) {
      println(idx)

    }

  }
  /**
   * Passing `false` to `show` prints column values in full instead of cutting long ones short.
   */
  def showDelta() ={
    EnvLoader.get().flowSelect(spark).show(false)
  }
}
