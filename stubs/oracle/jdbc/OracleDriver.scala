package oracle.jdbc

import java.lang.reflect.{InvocationHandler, InvocationTargetException, Method, Proxy}
import java.sql.{Connection, Driver, DriverManager, DriverPropertyInfo, SQLFeatureNotSupportedException, Statement}
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Logger

/**
 * Stand-in for the Oracle JDBC driver. It serves URLs `jdbc:oracle:thin:@h2:<h2 url>` from H2 (give
 * the H2 url MODE=Oracle) and rewrites only the statements H2 rejects:
 *  - `ALTER SESSION SET ddl_lock_timeout = s` becomes `SET LOCK_TIMEOUT <s in ms>`;
 *  - `GRANT p ON t TO a, b` becomes one GRANT per grantee;
 *  - `DROP TABLE ... PURGE` loses its PURGE.
 */
class OracleDriver extends Driver {
  import OracleDriver._

  // The first instance, made by DriverManager's service loading, registers itself.
  if (first.compareAndSet(true, false)) DriverManager.registerDriver(this)

  private val h2 = new org.h2.Driver

  override def acceptsURL(url: String): Boolean = url != null && url.startsWith(PREFIX)

  override def connect(url: String, info: Properties): Connection =
    if (!acceptsURL(url)) null
    else wrap(h2.connect("jdbc:h2:" + url.substring(PREFIX.length), info), classOf[Connection])

  override def getPropertyInfo(url: String, info: Properties): Array[DriverPropertyInfo] = Array()

  override def getMajorVersion: Int = 1

  override def getMinorVersion: Int = 0

  override def jdbcCompliant(): Boolean = false

  override def getParentLogger: Logger = throw new SQLFeatureNotSupportedException()
}

object OracleDriver {
  val PREFIX = "jdbc:oracle:thin:@h2:"

  private val first = new AtomicBoolean(true)

  private val AlterSession = """(?is)ALTER\s+SESSION\s+SET\s+DDL_LOCK_TIMEOUT\s*=\s*(\d+)""".r
  private val Grant = """(?is)(GRANT\s+.+?\s+ON\s+\S+\s+TO)\s+(.+,.+)""".r
  private val DropPurge = """(?is)(DROP\s+TABLE\s+.+?)\s+PURGE""".r

  /** The statements H2 runs in place of one Oracle statement. */
  def rewrite(sql: String): Seq[String] = sql.trim match {
    case AlterSession(seconds) => Seq(s"SET LOCK_TIMEOUT ${seconds.toLong * 1000}")
    case Grant(grant, grantees) => grantees.split(",").map(grantee => s"$grant ${grantee.trim}").toSeq
    case DropPurge(drop) => Seq(drop)
    case _ => Seq(sql)
  }

  /**
   * Passes every call to target, with a leading SQL argument rewritten (several statements run in
   * turn, the last one's result is returned); statements made by a connection are wrapped too.
   */
  private def wrap[T](target: T, iface: Class[T]): T =
    Proxy.newProxyInstance(iface.getClassLoader, Array[Class[_]](iface), new InvocationHandler {
      override def invoke(proxy: AnyRef, method: Method, args: Array[AnyRef]): AnyRef = {
        val params = if (args == null) Array.empty[AnyRef] else args
        val calls = params.headOption match {
          case Some(sql: String) => rewrite(sql).map(stmt => stmt +: params.tail.toSeq)
          case _ => Seq(params.toSeq)
        }
        try {
          calls.map(call => method.invoke(target, call: _*)).last match {
            case stmt: Statement if method.getName == "createStatement" => wrap(stmt, classOf[Statement])
            case result => result
          }
        } catch {
          case e: InvocationTargetException => throw e.getCause
        }
      }
    }).asInstanceOf[T]
}
