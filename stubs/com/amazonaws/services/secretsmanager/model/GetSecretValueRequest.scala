package com.amazonaws.services.secretsmanager.model

/**
 * Stand-in for the AWS Secrets Manager request: names the secret to read.
 */
class GetSecretValueRequest {
  private var secretId: String = _

  def withSecretId(id: String): GetSecretValueRequest = {
    secretId = id
    this
  }

  def getSecretId: String = secretId
}

/**
 * Stand-in for the AWS Secrets Manager result: the secret string.
 */
class GetSecretValueResult(secretString: String) {
  def getSecretString: String = secretString
}
