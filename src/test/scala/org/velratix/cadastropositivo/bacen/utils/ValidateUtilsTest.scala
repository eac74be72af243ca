/*
 * Checks the CPF and CNPJ check-digit validation, strict date parsing and day difference of
 * ValidateUtils.
 */
package org.velratix.cadastropositivo.bacen.utils

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ValidateUtilsTest {

  @Test def cpfCheckDigits(): Unit = {
    assertTrue(ValidateUtils.isValidCPF("52998224725"))
    assertTrue(ValidateUtils.isValidCPF("10000000280"))
    // Changing either check digit of a valid number makes it invalid.
    assertFalse(ValidateUtils.isValidCPF("52998224715"))
    assertFalse(ValidateUtils.isValidCPF("52998224724"))
    assertTrue(ValidateUtils.isValidCPF("1910"), "shorter documents are zero-padded")
  }

  @Test def cnpjCheckDigits(): Unit = {
    assertTrue(ValidateUtils.isValidCNPJ("11222333000181"))
    assertTrue(ValidateUtils.isValidCNPJ("12345678000195"))
    assertFalse(ValidateUtils.isValidCNPJ("11222333000191"))
    assertFalse(ValidateUtils.isValidCNPJ("11222333000182"))
  }

  @Test def datesMatchTheirPatternExactly(): Unit = {
    assertTrue(ValidateUtils.isValidDate("2024-02-29"))
    assertFalse(ValidateUtils.isValidDate("2023-02-29"))
    // A single-digit month fails the yyyy-MM-dd pattern, and null yields false.
    assertFalse(ValidateUtils.isValidDate("2023-7-10"))
    assertFalse(ValidateUtils.isValidDate(null))
    assertTrue(ValidateUtils.isValidDate("20230710", "yyyyMMdd"))
    // diffDate counts days from the first date to the second: February 2023 has 28 days, so 1
    // March back to 20 February is -9.
    assertEquals(-9L, ValidateUtils.diffDate("2023-03-01", "2023-02-20"))
    assertEquals(31L, ValidateUtils.diffDate("2023-01-10", "20230210", dat_fim_pattern = "yyyyMMdd"))
  }
}
