/*
 * Plain string keys naming the run environments and AWS deployment targets.
 */
package org.velratix.cadastropositivo.bacen.constants

object EnvironmentConstants {

  val ANL = "anl"
  val PRD = "dell"
  val LOCAL = "local"

  val AWS_DEV = "aws_dev"
  val AWS_PRD = "aws_prd"
}
