package org.velratix.cadastropositivo.bacen.utils

import java.nio.charset.StandardCharsets
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Funções de criptografia
 */
object EncryptionUtils {

  /**
   * Decifra um texto com AES
   *
   * @param key  chave AES em texto (16, 24 ou 32 bytes)
   * @param text texto cifrado em base64
   *
   * @return O texto decifrado
   */
  def decrypt(key: String, text: String): String = {
    val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"))
    new String(cipher.doFinal(Base64.getDecoder.decode(text.trim)), StandardCharsets.UTF_8)
  }
}
