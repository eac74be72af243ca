package com.amazonaws.services.secretsmanager

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import com.amazonaws.services.secretsmanager.model.{GetSecretValueRequest, GetSecretValueResult}
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader

/**
 * Stand-in for the AWS Secrets Manager client: the secret string is the content of the local file
 * named after the secret (its id as a relative path) under the folder of the `secrets.dir` setting.
 */
class AWSSecretsManagerClient private () {

  def getSecretValue(request: GetSecretValueRequest): GetSecretValueResult = {
    val file = Paths.get(EnvLoader().getString("secrets.dir"), request.getSecretId)
    new GetSecretValueResult(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim)
  }
}

object AWSSecretsManagerClient {

  def builder: Builder = new Builder

  class Builder {
    /** The region has no meaning for local files. */
    def withRegion(region: String): Builder = this

    def build: AWSSecretsManagerClient = new AWSSecretsManagerClient()
  }
}
