package org.velratix.cadastropositivo.bacen.utils

/**
 * Objeto de funções genéricas a Strings
 */
object StringUtils {

  /**
   * Implementa os métodos: lpad, rpad e pad como extensão do objeto String
   */
  implicit class StringMethods(str: String) {

    /**
     * Preenche a esquerda de uma string até que ela tenha determinado tamanho.
     * Se a string possuir o tamanho maior ou igual ao parâmetro length a função não faz nada.
     *
     * @param char caractere de preenchimento
     * @param length tamanho final da string
     *
     * @return A String preenchida a esquerda
     */
    def lpad(char: Char, length: Int): String =
      // A negative or too-small length returns str as is, and longer strings are never cut.
      // Example: "42".lpad('0', 5) gives "00042", and "".lpad('0', 3) gives "000".
      if (length <= str.length) str else char.toString * (length - str.length) + str

    /**
     * Preenche a direita de uma string até que ela tenha determinado tamanho.
     * Se a string possuir o tamanho maior ou igual ao parâmetro length a função não faz nada.
     *
     * @param char caractere de preenchimento
     * @param length tamanho final da string
     *
     * @return A String preenchida a direita
     */
    def rpad(char: Char, length: Int): String =
      // Same rule as lpad, with padding on the right: "42".rpad('*', 5) gives "42***". Multiplying
      // the one-character string repeats it (length - str.length) times.
      if (length <= str.length) str else str + char.toString * (length - str.length)

    /**
     * Preenche a direita e a esquerda de uma string até que ela tenha determinado tamanho.
     * Na impossibilidade de preencher de forma igual ambos os lados
     * o caractere excedente é adicionado ao lado direito.
     * Se a string possuir o tamanho maior ou igual ao parâmetro length a função não faz nada.
     *
     * @param char caractere de preenchimento
     * @param length tamanho final da string
     *
     * @return A String preenchida
     */
    def pad(char: Char, length: Int): String = {
      // tamanho já está da forma desejada ou maior
      if (length <= str.length) return str

      // modulo (resto da divisao) da subtracao do tamanho esperado pelo tamanho da string
      val mod: Int = (length - str.length) % 2

      // quantidade de caracteres a ser adicionado a esquerda
      val left: Int = (length - str.length) / 2

      // quantidade de caracteres a ser adicionado a direita
      val right: Int = left + mod

      // string preenchida
      char.toString * left + str + char.toString * right
    }
  }

}
