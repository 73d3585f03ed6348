// Stand-ins for a work database's holder and its pool of compiled statements.
package workdb

import android.database.sqlite.SQLiteStatement
import database.Database

class DatabaseHolder(val database: Any, val statementPool: Any)

/** Hands out a compiled statement of [sql], reusing a released one. */
class StatementPool(private val database: Database, private val sql: String) {
  private val free = ArrayDeque<SQLiteStatement>()

  fun acquire(): SQLiteStatement? = synchronized(free) { free.removeFirstOrNull() }
      ?: database.openHelper().writableDatabase().compileStatement(sql)

  fun release(statement: SQLiteStatement) {
    statement.clearBindings()
    synchronized(free) { free.addLast(statement) }
  }
}
