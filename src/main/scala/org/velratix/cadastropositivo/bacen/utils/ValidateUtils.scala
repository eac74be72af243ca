package org.velratix.cadastropositivo.bacen.utils

// scala/java imports
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// import internos
import org.velratix.cadastropositivo.bacen.utils.StringUtils.StringMethods

/**
 * Funções genéricas de validação
 */
object ValidateUtils {

  // Calcula o intervalo entres duas datas.
  /**
   * Calcula o intervalo entres duas datas: (dat_fim - dat_ini)
   *
   * @param dat_ini data inicial
   * @param dat_fim data final
   * @param dat_ini_pattern formato da data inicial
   * @param dat_fim_pattern formato da data final
   *
   * @return Long com a quantidade de dias entre as datas
   */
  def diffDate(dat_ini: String, dat_fim: String,
    dat_ini_pattern: String = "yyyy-MM-dd",
    dat_fim_pattern: String = "yyyy-MM-dd"): Long = {

    // A string that does not match its pattern throws DateTimeParseException, and nothing here
    // catches it.
    val obj_dat_ini = LocalDate.parse(dat_ini, DateTimeFormatter.ofPattern(dat_ini_pattern))
    val obj_dat_fim = LocalDate.parse(dat_fim, DateTimeFormatter.ofPattern(dat_fim_pattern))
    // The result is negative when dat_fim is before dat_ini; equal dates give 0.
    obj_dat_fim.toEpochDay - obj_dat_ini.toEpochDay
  }

  // Verifica se a data é válida mediante um formato
  /**
   * Verifica se a data é válida mediante um formato
   *
   * @param date data
   * @param pattern formato a se validar os parâmetros
   *
   * @return Booleano com o resultado
   */
  def isValidDate(date: String, pattern: String = "yyyy-MM-dd"): Boolean = {
    try {
      val format = DateTimeFormatter.ofPattern(pattern)
      val objDate = LocalDate.parse(date, format)
      // Comparing the reformatted date with the input rejects any string the formatter resolves to
      // a date that it writes differently.
      objDate.format(format).equals(date)
    } catch {
      // A null date and an invalid pattern also land here and give false.
      case _: Throwable => false
    }
  }

  // Valida se o CPF é valido
  /**
   * Valida se o CPF é valido
   *
   * @param doc CPF do Cliente
   *
   * @return Boolean
   */
  def isValidCPF(doc: String): Boolean = {
    // Shorter input is zero-padded to 11 digits. Only positions 0 to 10 are read, and a non-digit
    // there throws NumberFormatException.
    val doc_full = doc.lpad('0', 11)

    var multiply = 10
    var handle = 0

    for (i <- 0 to 8) {
      handle += doc_full(i).toString.toInt * multiply
      multiply -= 1
    }

    // Weights 10 down to 2 over nine digits; a result of 10 becomes 0.
    var verify_1 = (handle * 10) % 11
    verify_1 = if (verify_1 == 10) 0 else verify_1

    multiply = 11
    handle = 0

    // This sum also weighs position 9, the first check digit.
    for (i <- 0 to 9) {
      handle += doc_full(i).toString.toInt * multiply
      multiply -= 1
    }

    var verify_2 = (handle * 10) % 11
    verify_2 = if (verify_2 == 10) 0 else verify_2

    (verify_1 == doc_full(9).toString.toInt) && (verify_2 == doc_full(10).toString.toInt)
  }

  // Valida se o CNPJ é valido
  /**
   * Valida se o CNPJ é valido
   *
   * @param doc CNPJ do Cliente
   *
   * @return Boolean
   */
  def isValidCNPJ(doc: String): Boolean = {
    val doc_full = doc.lpad('0', 14)

    var multiply = "543298765432"
    var handle = 0
    for (i <- 0 to 11) {
      handle += doc_full(i).toString.toInt * multiply(i).toString.toInt
    }

    // A remainder below 2 gives 0, otherwise 11 minus it; remainder 3 gives 8.
    var verify_1 = if ((handle % 11) < 2) 0 else 11 - (handle % 11)

    multiply = "6543298765432"
    handle = 0
    for (i <- 0 to 12) {
      handle += doc_full(i).toString.toInt * multiply(i).toString.toInt
    }

    var verify_2 = if ((handle % 11) < 2) 0 else 11 - (handle % 11)

    (verify_1 == doc_full(12).toString.toInt) && (verify_2 == doc_full(13).toString.toInt)
  }
}
