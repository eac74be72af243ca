package org.velratix.cadastropositivo.bacen.utils

import org.apache.spark.sql.functions.{col, row_number}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.types.LongType
import org.apache.spark.storage.StorageLevel
import org.velratix.cadastropositivo.bacen.utils.LoggerUtils.console

/**
 * Classe responsável por fazer o processamento de dataset
 * tendo como base o split em blocos de linhas (500 mil por padrão) se baseando no campo de documento.
 *
 * @param size_partition  número de linhas
 */
@SerialVersionUID(1L)
class PartitionDoc(size_partition: Long = 500000) {
  /**
   * These are only set by calculateParametersDataset, which must run before buildFilter or
   * getMaxSteps.
   */
  private var max_steps = 0
  private var index: List[Long] = Nil
  /**
   * Calcula os parâmetros do processamento.
   * @param dataset do dataset.
   * @param field Campo de documento.
   */
  def calculateParametersDataset(dataset: DataFrame, field: String): Unit = {
    // row_number gives 1-based positions over the distinct documents. A Window with no
    // partitioning brings all rows to a single partition.
    val new_dataset = dataset.select(col(field).cast(LongType)).distinct
      .withColumn("index", row_number().over(Window.orderBy(field)))
      .persist(StorageLevel.MEMORY_ONLY)
    val total = new_dataset.count()

    console("Total de docs: " + total)
    console("Tamanho maximo particao: " + size_partition)

    // For example, 1,200,000 documents with size 500,000 give 3 steps. The boundaries are the
    // documents at positions 500,000 and 1,000,000. An empty dataset is forced to 1 step.
    max_steps = Math.ceil(total.toDouble / size_partition.toDouble).toInt

    if (max_steps < 1)  max_steps = 1
    index = Nil

    console("Total etapas: " + max_steps)

    for (i <- 1 until max_steps) {
      if (size_partition >= total) {
        val pos = total.toInt - 1
        val document = new_dataset
          .where(col("index").equalTo(pos))
          .head()
        index = index :+ document.getAs[Any](field).toString.toLong
      } else {
        val pos = (i * size_partition).toInt

        val document = new_dataset
          .where(col("index").equalTo(pos))
          .head()
        index = index :+ document.getAs[Any](field).toString.toLong
      }
    }

    new_dataset.unpersist()
  }

  /**
   * Realiza o filtra no dataset de acordo com a partição que esta sendo processada no momento.
   *
   * @param dataset do dataset.
   * @param field Campo de documento.
   * @param partition Controlador do laço
   * @return O dataset filtrado.
   */
  def buildFilter(dataset: DataFrame, field: String, partition: Int): DataFrame = {
    var ds = dataset
    if (max_steps == 1) return ds

    // The first step takes values below the first boundary, the last step takes values at or above
    // the last one, and middle steps take the half-open range between two boundaries. Null
    // documents match no step.
    if (partition == 0)
      ds = ds.filter(col(field).lt(this.index(partition)))
    else if (partition == max_steps - 1)
      ds = ds.filter(col(field).geq(this.index(partition - 1)))
    else {
      ds = ds.filter(col(field).geq(this.index(partition - 1))
        .and(col(field).lt(this.index(partition))))
    }

    ds
  }

  def getMaxSteps: Int = max_steps
}
