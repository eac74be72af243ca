package org.velratix.cadastropositivo.bacen.utils

import org.apache.spark.sql.{DataFrame, Row, SparkSession}
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.{DataTypes, StructField, StructType}
import org.velratix.cadastropositivo.bacen.config.abstracts.EnvLoader

import scala.collection.Seq

object DataframeUtils {

  /**
   * Implicit methods for [[SparkSession]]
   * @param session the spark session
   */
  implicit class SessionMethods(session: SparkSession) {

    /**
     * Without inferSchema every CSV column is read as a string.
     */
    def readCsv(path: String, sep: String = ",", header: Boolean = true): DataFrame = {
      session
        .read
        .option("header", header)
        .option("sep", sep)
        .csv(path)
    }

    def readParquet(path: String): DataFrame = {
      session
        .read
        .parquet(path)
    }

    def readXML(path: String, row_tag: String, schema: StructType): DataFrame = {
      session
        .read
        .format("com.databricks.spark.xml")
        .option("rowTag", row_tag)
        .schema(schema)
        .load(path)
    }

    /**
     * With no schema given, the XML source infers one by scanning the data.
     */
    def readXML(path: String, row_tag: String): DataFrame = {
      session
        .read
        .format("com.databricks.spark.xml")
        .option("rowTag", row_tag)
        .load(path)
    }

    def readKudu(tableName: String): DataFrame = {
      val optionsKudu: scala.collection.mutable.Map[String, String] = KuduUtils.getConfigKudu
      // The table name reaches the Kudu source through the "kudu.table" option.
      optionsKudu.put("kudu.table", tableName)

      session
        .read
        .options(optionsKudu)
        .format("org.apache.kudu.spark.kudu").load
    }

    def readDeltalake(tableName: String): DataFrame = {
      session
        .read
        .format("delta")
        .load(tableName)
    }

    def createDF(data: Seq[Row], schema: List[StructField]): DataFrame = {
      session
        .createDataFrame(
          session.sparkContext.parallelize(data),
          StructType(schema))
    }

    def createDF(data: Seq[Row], schema: StructType): DataFrame = {
      session
        .createDataFrame(
          session.sparkContext.parallelize(data),
          schema)
    }
  }

  /**
   * Implicit methods for [[DataFrame]]
   * @param df the data frame
   */
  implicit class DataframeMethods(df: DataFrame) {

    /**
     * Function to rename dataframe columns, adding a suffix
     *
     * @param suffix
     *   suffix to add
     * @return
     *   [[org.apache.spark.sql.DataFrame]]
     */
    def addSuffix(suffix: String): DataFrame =
      // The fold runs over the original names, so each column is renamed exactly once.
      df.columns.foldLeft(df)((memoDF, colName) =>
        memoDF.withColumnRenamed(colName, colName + suffix)
      )

    /**
     * Function to rename dataframe columns, adding a prefix
     *
     * @param prefix
     *   prefix to add
     * @return
     *   [[org.apache.spark.sql.DataFrame]]
     */
    def addPrefix(prefix: String): DataFrame =
      df.columns.foldLeft(df)((memoDF, colName) =>
        memoDF.withColumnRenamed(colName, prefix + colName)
      )

    /**
     * Function to rename dataframe columns, removing the given suffix
     *
     * @param suffix
     *   suffix to remove
     * @return
     *   [[org.apache.spark.sql.DataFrame]]
     */
    def removeSuffix(suffix: String): DataFrame = {
      // Cuts at the first occurrence of the suffix, not only at the end, so with "_delta" the name
      // "a_delta_x" becomes "a". Names without the suffix are kept as they are.
      df.columns.foldLeft(df)((memoDF, colName) => {
        if (colName.indexOf(suffix) < 0)
          memoDF
        else {
          val finalPos = colName.indexOf(suffix)
          memoDF.withColumnRenamed(colName, colName.substring(0, finalPos))
        }
      })
    }

    /**
     * Function to rename dataframe columns, removing the x first letters,
     * where x is the length of given prefix
     *
     * @param prefix
     *   prefix to remove
     * @return
     *   [[org.apache.spark.sql.DataFrame]]
     */
    def removePrefix(prefix: String): DataFrame = {
      // Drops prefix.length leading characters from every column without checking that the prefix
      // is there. For example, "tb_" turns "tb_id" into "id" and "xx_nm" into "nm". A name shorter
      // than the prefix makes substring throw.
      df.columns.foldLeft(df)((memoDF, colName) =>
        memoDF.withColumnRenamed(
          colName,
          colName.substring(prefix.length, colName.length)
        )
      )
    }

    /**
     * Function to rename some dataframe columns
     *
     * @note
     *   the columnn nama must be formated like "old_name=new_name"
     * @example
     *   df.renameColumns(List("foo=bar", "name=firstname"))
     *
     * @param columns
     *   elements in this param must be formated like "old_name=new_name"
     * @return
     *   [[org.apache.spark.sql.DataFrame]]
     */
    def renameColumns(columns: List[String]): DataFrame =
      df.columns.foldLeft(df)((memoDF, colName) => {
        // Only the first entry starting with "colName=" is used, and entries naming absent columns
        // are ignored.
        val index = columns.indexWhere(element => element.startsWith(colName + "="))
        if (index >= 0) {
          // Takes the text between the first and second '='. An entry like "a=" splits to one
          // element and indexing it throws.
          val newName = columns(index).split("[=]")(1)
          memoDF.withColumnRenamed(colName, newName)
        } else {
          memoDF
        }
      })

    /**
     * Function to turn to UPPERCASE all columns names from given dataframe
     *
     * @return
     *   [[org.apache.spark.sql.DataFrame]]
     */
    def upperCaseColumns(): DataFrame =
      df.columns.foldLeft(df)((memoDF, colName) =>
        memoDF.withColumnRenamed(colName, colName.toUpperCase)
      )

    def lowerCaseColumns(): DataFrame =
      df.columns.foldLeft(df)((memoDF, colName) =>
        memoDF.withColumnRenamed(colName, colName.toLowerCase)
      )

    /**
     * Columns are cast one at a time in the given order, and each withColumn replaces the column
     * under the same name.
     */
    def castToLong(colName: String, colNames: String*): DataFrame = {
      var df_handle = df
      (Seq(colName) ++ colNames).foreach { colNm =>
        df_handle = df_handle
          .withColumn(colNm, col(colNm)
            .cast(DataTypes.LongType))
      }
      df_handle
    }

    def castToTimestamp(colName: String, colNames: String*): DataFrame = {
      var df_handle = df
      (Seq(colName) ++ colNames).foreach { colNm =>
        df_handle = df_handle
          .withColumn(colNm, col(colNm)
            .cast(DataTypes.TimestampType))
      }
      df_handle
    }

    def castToDate(colName: String, colNames: String*): DataFrame = {
      var df_handle = df
      (Seq(colName) ++ colNames).foreach { colNm =>
        df_handle = df_handle
          .withColumn(colNm, col(colNm)
            .cast(DataTypes.DateType))
      }
      df_handle
    }

    /**
     * Wrapper for dataframe 'select' function, to accept only one parameter,
     * that is a list. Goal is to make the code little more readable
     *
     * @param columns
     *   list of columns to be selected
     * @return
     *   [[org.apache.spark.sql.DataFrame]]
     */
    def select(columns: List[String]): DataFrame = {
      df.select(columns.map(colName => col(colName)): _*)
    }

    /**
     * Wrapper for dataframe 'drop' function, to accept only one parameter, that
     * is a list. Goal is to make the code little more readable
     *
     * @param columns
     *   list of columns to be dropped
     * @return
     *   [[org.apache.spark.sql.DataFrame]]
     */
    def drop(columns: List[String]): DataFrame =
      df.drop(columns: _*)

    /**
     * Function that implements a SQL anti left join
     *
     * @param dfJoin
     *   dataframe in the right side of the join
     * @param keyColumns
     *   list of columns to be used as key
     * @param suffix
     *   the suffix used in right side to avoid duplicated column name
     * @return
     *   [[org.apache.spark.sql.DataFrame]]
     */
    def leftAntiJoin(
        dfJoin: DataFrame,
        keyColumns: List[String],
        nullableColumns: List[String] = List(),
        suffix: String = "_delta"
    ): DataFrame = {

      // Every key column must exist on the right side as key plus suffix. An empty keyColumns list
      // makes reduce throw.
      val conditions = keyColumns
        .map(condition =>
          if (nullableColumns.contains(condition))
            df.col(condition) === dfJoin.col(condition + suffix) || (df
              .col(condition)
              .isNull && dfJoin.col(condition + suffix).isNull)
          else
            df.col(condition) === dfJoin.col(condition + suffix)
        )
        .reduce(_ && _)

      df.join(dfJoin, conditions, "leftanti")
    }

    /**
     * Decides if content of the dataframe will be printed or not, comparing the
     * given level with contained in 'log.level' env variable
     *
     * @param level
     *   log level. Valid values are ERROR, INFO and DEBUG
     * @param num_rows
     *   number of lines to show
     */
    def showLog(level: String = "INFO", num_rows: Int = 20): Unit = {
      // An unknown or unmapped log.level gives 0, so only messages whose level is also unknown are
      // shown.
      val envLevel: Int = EnvLoader().getString("log.level").toUpperCase match {
        case "ERROR" => 1
        case "INFO" => 2
        case "DEBUG" => 3
        case _ => 0
      }

      val msgLevel: Int = level.toUpperCase match {
        case "ERROR" => 1
        case "INFO" => 2
        case "DEBUG" => 3
        case _ => 0
      }

      // With log.level DEBUG every level prints. With ERROR, only ERROR and unrecognised levels
      // print.
      if (msgLevel <= envLevel)
        // Passing false shows full cell contents without truncation.
        df.show(num_rows, false)
    }
  }
}
