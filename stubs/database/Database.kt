// Stand-in for a Room-style database over Android's SQLite: thread and state checks, its open
// helper's writable database, and transactions.
package database

import android.database.sqlite.SQLiteDatabase
import android.os.Looper

class Database(private val sqlite: SQLiteDatabase, private val allowMainThreadQueries: Boolean = false) {
  fun checkThread() =
      check(allowMainThreadQueries || Looper.myLooper() != Looper.getMainLooper()) {
        "Cannot access database on the main thread"
      }

  fun checkState() = check(sqlite.isOpen) { "database is closed" }

  fun openHelper() = this

  fun writableDatabase(): SQLiteDatabase = sqlite

  fun beginTransaction() = sqlite.beginTransaction()

  fun setTransactionSuccessful() = sqlite.setTransactionSuccessful()

  fun endTransaction() = sqlite.endTransaction()
}

object SqlStrings {
  /** Appends [count] comma-separated '?' placeholders. */
  @JvmStatic fun appendPlaceholders(count: Int, builder: StringBuilder) {
    for (i in 0 until count) {
      if (i > 0) builder.append(',')
      builder.append('?')
    }
  }
}
