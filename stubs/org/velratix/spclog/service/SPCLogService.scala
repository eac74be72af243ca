package org.velratix.spclog.service

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path, Paths, StandardOpenOption}
import java.time.Instant

import org.apache.spark.sql.SparkSession

/**
 * Stand-in for the SPC log library's service: each entry is appended as one pipe-separated line
 * (time|env|tip_apc|nm_apc|sta_proc|des_err|nm_arq) to SPCLogService.FILE, where it can be read back.
 */
class SPCLogService private (file: Path) {

  def salvarLog(tip_apc: String, nm_apc: String, sta_proc: String, des_err: String, nm_arq: String,
                env: String, session: SparkSession): Unit = synchronized {
    val line = Seq(Instant.now.toString, env, tip_apc, nm_apc, sta_proc, des_err, nm_arq)
      .map(value => String.valueOf(value).replaceAll("[|\r\n]", " "))
      .mkString("", "|", "\n")
    Files.createDirectories(file.getParent)
    Files.write(file, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
  }
}

object SPCLogService {
  val FILE: Path = Paths.get("/logs/spclog/spclog.log")

  private lazy val instance = new SPCLogService(FILE)

  def getInstance(): SPCLogService = instance
}
