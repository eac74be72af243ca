/*
 * Checks that PartitionDoc, once calculateParametersDataset has seen the data, splits a document
 * column into numbered blocks, and that buildFilter returns the rows of one block.
 */
package org.velratix.cadastropositivo.bacen.utils

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.velratix.cadastropositivo.bacen.TestSupport.spark

class PartitionDocTest {
  import spark.implicits._

  /**
   * Eleven rows, 1 to 10 plus a second 10, to show that a repeated document stays in one block.
   */
  val docs = (Seq(1L to 10L: _*) :+ 10L).toDF("doc_cli")

  def block(partitionDoc: PartitionDoc, partition: Int): Seq[Long] =
    partitionDoc.buildFilter(docs, "doc_cli", partition).as[Long].collect().toSeq.sorted

  @Test def splitsTheDocumentsIntoBlocksAtEachBlockSize(): Unit = {
    val partitionDoc = new PartitionDoc(4)
    partitionDoc.calculateParametersDataset(docs, "doc_cli")

    assertEquals(3, partitionDoc.getMaxSteps)
    // With block size 4 there are three blocks: the first gets 1 to 3, the last both 10s.
    assertEquals(Seq(1L, 2L, 3L), block(partitionDoc, 0))
    assertEquals(Seq(4L, 5L, 6L, 7L), block(partitionDoc, 1))
    assertEquals(Seq(8L, 9L, 10L, 10L), block(partitionDoc, 2))
  }

  @Test def oneBlockWhenTheDocumentsFit(): Unit = {
    val partitionDoc = new PartitionDoc(10)
    partitionDoc.calculateParametersDataset(docs, "doc_cli")

    assertEquals(1, partitionDoc.getMaxSteps)
    assertEquals(11, block(partitionDoc, 0).size)
  }
}
