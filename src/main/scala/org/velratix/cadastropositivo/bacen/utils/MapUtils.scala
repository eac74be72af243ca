package org.velratix.cadastropositivo.bacen.utils

object MapUtils {
  /** Métodos de extensão para mapas. */
  implicit class MapMethods(map: Map[String, Any]) {
    /** Obtém valor string de um campo. */
    def getStr(field: String): String = {
      // A missing key or a null value ends up here and gives "".
      try {
        return map(field).toString
      } catch {
        case ex: Throwable =>
      }
      ""
    }

    /** Obtém valor inteiro de um campo. */
    def getInt(field: String): Int = {
      val str = getStr(field)
      // Returns -1 for a missing or null field, so a stored -1 looks the same as a missing one.
      // Non-numeric text still throws NumberFormatException. The same holds for the methods below.
      if (str.isEmpty) -1 else str.toInt
    }

    /** Obtém valor long de um campo. */
    def getLong(field: String): Long = {
      val str = getStr(field)
      if (str.isEmpty) -1 else str.toLong
    }

    /** Obtém valor float de um campo. */
    def getFloat(field: String): Float = {
      val str = getStr(field)
      if (str.isEmpty) -1 else str.toFloat
    }

    /** Obtém valor double de um campo. */
    def getDouble(field: String): Double = {
      val str = getStr(field)
      if (str.isEmpty) -1 else str.toDouble
    }

  }
}
