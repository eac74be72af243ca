/*
 * Picks the runtime environment from the SCALA_ENV variable, falling back to local, and exposes
 * both that environment's config section and its Env implementation.
 */
package org.velratix.cadastropositivo.bacen.config.abstracts

import com.typesafe.config.{Config, ConfigFactory}
import org.velratix.cadastropositivo.bacen.config._
import org.velratix.cadastropositivo.bacen.constants.EnvironmentConstants

object EnvLoader {
  val env: String = {
    if(System.getenv("SCALA_ENV") == null) EnvironmentConstants.LOCAL
    else System.getenv("SCALA_ENV")
  }

  val conf: Config = ConfigFactory.load(getClass.getClassLoader)

  def apply(): Config = conf.getConfig(env)

  /**
   * Reads the variable directly, so an unset one yields LocalEnv. ANL and PRD map to ClusterEnv,
   * both AWS names map to AwsEnv, and any other set value throws.
   */
  def get(env: String = System.getenv("SCALA_ENV")): Env = env match {
    case(EnvironmentConstants.ANL) => ClusterEnv
    case(EnvironmentConstants.PRD) => ClusterEnv
    case(EnvironmentConstants.AWS_DEV) => AwsEnv
    case(EnvironmentConstants.AWS_PRD) => AwsEnv
    case (_) => {
      if(env != null) {
        throw new Exception("Nao foi possivel carregar o modulo de ambiente.")
      }

      LocalEnv
    }
  }
}
