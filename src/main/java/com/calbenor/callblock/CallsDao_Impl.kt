/*
 * Implements CallsDao on top of a RoomDatabase with prepared SQLite statements. Writes go through
 * one of two insert adapters or a bound DELETE inside performSuspending. Reads either run once
 * (rulesFor) or become Flows through createFlow, which re-run whenever the named table changes.
 * Every statement is prepared, bound, stepped and closed in a finally block on the connection the
 * helper supplies. readRules maps rule rows to NumberRule for both rule queries, and replace runs
 * the inherited CallsDao logic inside one transaction.
 */
package com.calbenor.callblock

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

public class CallsDao_Impl(
  __db: RoomDatabase,
) : CallsDao() {
  /**
   * Database handle that every query and write in this class runs against.
   */
  private val __db: RoomDatabase = __db

  // REPLACE overwrites the row with the same (numberKey, blocked) primary key.
  private val __insertAdapterOfNumberRule: EntityInsertAdapter<NumberRule> = object : EntityInsertAdapter<NumberRule>() {
    // Placeholders 1 to 4 follow this column order, so bind must fill them in the same order.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `rules` (`numberKey`,`blocked`,`number`,`label`) VALUES (?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: NumberRule) {
      statement.bindText(1, entity.numberKey)
      // SQLite has no boolean type, so blocked is stored as 1 or 0. The readers map any nonzero
      // value back to true.
      statement.bindLong(2, if (entity.blocked) 1L else 0L)
      statement.bindText(3, entity.number)
      // The label is bound as non-null text here, while CallEvent below allows a NULL label.
      statement.bindText(4, entity.label)
    }
  }

  // An id of 0 becomes NULL, so SQLite assigns the next AUTOINCREMENT id.
  private val __insertAdapterOfCallEvent: EntityInsertAdapter<CallEvent> = object : EntityInsertAdapter<CallEvent>() {
    // OR IGNORE drops a conflicting row without raising an error. For example, an event carrying
    // an id that already exists leaves the stored row unchanged.
    protected override fun createQuery(): String = "INSERT OR IGNORE INTO `screening_history` (`id`,`time`,`numberKey`,`number`,`label`,`blocked`) VALUES (nullif(?, 0),?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: CallEvent) {
      statement.bindLong(1, entity.id)
      statement.bindLong(2, entity.time)
      statement.bindText(3, entity.numberKey)
      statement.bindText(4, entity.number)
      val _tmpLabel: String? = entity.label
      // A null label becomes SQL NULL. history() turns it back into null through isNull.
      if (_tmpLabel == null) statement.bindNull(5) else statement.bindText(5, _tmpLabel)
      statement.bindLong(6, if (entity.blocked) 1L else 0L)
    }
  }

  /**
   * The flags passed are false for read-only and true for in-transaction, so the write commits on
   * its own.
   */
  public override suspend fun upsert(rule: NumberRule): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfNumberRule.insert(_connection, rule)
  }

  public override suspend fun insert(event: CallEvent): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCallEvent.insert(_connection, event)
  }

  // The inherited body runs inside one transaction, so the check, delete and upsert commit together.
  public override suspend fun replace(old: NumberRule?, rule: NumberRule): Boolean = performInTransactionSuspending(__db) {
    super@CallsDao_Impl.replace(old, rule)
  }

  /**
   * Deletes only the row in the given list. The same numberKey in the other list (blocked true
   * versus false) stays.
   */
  public override suspend fun delete(key: String, blocked: Boolean) {
    val _sql: String = "DELETE FROM rules WHERE numberKey = ? AND blocked = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, key)
        _stmt.bindLong(2, if (blocked) 1L else 0L)
        // A single step runs the DELETE. It returns no rows, so the result is not read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows come sorted by numberKey. The Flow emits a fresh list each time the query re-runs.
   */
  public override fun rules(blocked: Boolean): Flow<List<NumberRule>> {
    val _sql: String = "SELECT * FROM rules WHERE blocked = ? ORDER BY numberKey"
    // The flow re-runs the query whenever the invalidation tracker sees a write to rules.
    return createFlow(__db, false, arrayOf("rules")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, if (blocked) 1L else 0L)
        readRules(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches numberKey in both lists, so callers filter on blocked when they need one list. This is
   * a one-shot read: the flags are true for read-only and false for in-transaction.
   */
  public override suspend fun rulesFor(key: String): List<NumberRule> {
    val _sql: String = "SELECT * FROM rules WHERE numberKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, key)
        readRules(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest events come first because of ORDER BY time DESC.
   */
  public override fun history(): Flow<List<CallEvent>> {
    val _sql: String = "SELECT * FROM screening_history ORDER BY time DESC"
    return createFlow(__db, false, arrayOf("screening_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * gives no fixed column order, so each index is looked up by name. A missing
        // column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfNumberKey: Int = getColumnIndexOrThrow(_stmt, "numberKey")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
        // An empty table yields an empty list, not null.
        val _result: MutableList<CallEvent> = mutableListOf()
        while (_stmt.step()) {
          _result.add(
            CallEvent(
              _stmt.getLong(_columnIndexOfId),
              _stmt.getLong(_columnIndexOfTime),
              _stmt.getText(_columnIndexOfNumberKey),
              _stmt.getText(_columnIndexOfNumber),
              if (_stmt.isNull(_columnIndexOfLabel)) null else _stmt.getText(_columnIndexOfLabel),
              _stmt.getLong(_columnIndexOfBlocked).toInt() != 0,
            ),
          )
        }
        // The list is the block's value, and createFlow emits it.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every remaining row of an already bound statement. The caller keeps ownership and closes
   * the statement.
   */
  private fun readRules(_stmt: SQLiteStatement): List<NumberRule> {
    val _columnIndexOfNumberKey: Int = getColumnIndexOrThrow(_stmt, "numberKey")
    val _columnIndexOfBlocked: Int = getColumnIndexOrThrow(_stmt, "blocked")
    val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
    val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
    val _result: MutableList<NumberRule> = mutableListOf()
    while (_stmt.step()) {
      _result.add(
        NumberRule(
          _stmt.getText(_columnIndexOfNumberKey),
          _stmt.getLong(_columnIndexOfBlocked).toInt() != 0,
          _stmt.getText(_columnIndexOfNumber),
          _stmt.getText(_columnIndexOfLabel),
        ),
      )
    }
    return _result
  }

  public companion object {
    /**
     * Returns an empty list because neither entity needs a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
