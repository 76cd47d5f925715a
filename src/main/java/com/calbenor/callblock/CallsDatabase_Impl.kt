/*
 * Provides the concrete RoomDatabase behind CallsDatabase. Its open delegate creates the rules and
 * screening_history tables and stores an identity hash in room_master_table. On every open it also
 * checks that the tables on disk match the expected columns, keys and index. The invalidation
 * tracker watches both tables, so Flow queries from CallsDao emit again after writes. calls()
 * hands out one CallsDao_Impl built lazily, and no migrations or auto-migrations are supplied.
 */
package com.calbenor.callblock

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

public class CallsDatabase_Impl : CallsDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to calls() share a single
   * CallsDao_Impl per database instance.
   */
  private val _callsDao: Lazy<CallsDao> = lazy {
    CallsDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 1 here matches the @Database version, and the first hash string is the same
    // value that createAllTables writes into room_master_table.
    val _openDelegate1 = object : RoomOpenDelegate(1, "9c7cf21415972e370e45457f5f28b247", "1a3889f38c98423af5827580e9917da1") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite primary key lets one number key appear once in the blocked list and once
        // in the other. CallsDao.upsert's REPLACE relies on this key to overwrite a rule in place.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rules` (`numberKey` TEXT NOT NULL, `blocked` INTEGER NOT NULL, `number` TEXT NOT NULL, `label` TEXT NOT NULL, PRIMARY KEY(`numberKey`, `blocked`))")
        // id is AUTOINCREMENT, so events inserted with CallEvent's default id of 0 get a fresh id.
        // label is the only nullable column, matching String? on the entity.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `screening_history` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `numberKey` TEXT NOT NULL, `number` TEXT NOT NULL, `label` TEXT, `blocked` INTEGER NOT NULL)")
        // This index on time serves history(), which sorts by time descending.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_screening_history_time` ON `screening_history` (`time`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one identity row even if this runs against an existing
        // master table.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9c7cf21415972e370e45457f5f28b247')")
      }

      // Only the two entity tables are dropped; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `rules`")
        connection.execSQL("DROP TABLE IF EXISTS `screening_history`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registering the tracker here, on every open, is what lets the rules() and history()
        // flows observe later inserts and deletes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with what is read from the
      // connection. The check stops at the first mismatch, rules before screening_history, and
      // reports both the expected and the found descriptions.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRules: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The fourth argument is the primary-key position. numberKey is 1 and blocked is 2,
        // mirroring PRIMARY KEY(numberKey, blocked), while 0 marks columns outside the key.
        _columnsRules.put("numberKey", TableInfo.Column("numberKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("blocked", TableInfo.Column("blocked", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRules.put("number", TableInfo.Column("number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // In rules, label is expected NOT NULL, unlike label in screening_history.
        _columnsRules.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRules: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRules: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRules: TableInfo = TableInfo("rules", _columnsRules, _foreignKeysRules, _indicesRules)
        val _existingRules: TableInfo = read(connection, "rules")
        if (!_infoRules.equals(_existingRules)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |rules(com.calbenor.callblock.NumberRule).
              | Expected:
              |""".trimMargin() + _infoRules + """
              |
              | Found:
              |""".trimMargin() + _existingRules)
        }
        val _columnsScreeningHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScreeningHistory.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScreeningHistory.put("time", TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScreeningHistory.put("numberKey", TableInfo.Column("numberKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScreeningHistory.put("number", TableInfo.Column("number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScreeningHistory.put("label", TableInfo.Column("label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScreeningHistory.put("blocked", TableInfo.Column("blocked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScreeningHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScreeningHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        // The expected index is non-unique and ascending on time, matching the CREATE INDEX
        // statement above.
        _indicesScreeningHistory.add(TableInfo.Index("index_screening_history_time", false, listOf("time"), listOf("ASC")))
        val _infoScreeningHistory: TableInfo = TableInfo("screening_history", _columnsScreeningHistory, _foreignKeysScreeningHistory, _indicesScreeningHistory)
        val _existingScreeningHistory: TableInfo = read(connection, "screening_history")
        if (!_infoScreeningHistory.equals(_existingScreeningHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |screening_history(com.calbenor.callblock.CallEvent).
              | Expected:
              |""".trimMargin() + _infoScreeningHistory + """
              |
              | Found:
              |""".trimMargin() + _existingScreeningHistory)
        }
        // Reached only when both tables match, so the open proceeds.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate1
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because there are no shadow tables or views; the tracker watches just
    // the two tables listed.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "rules", "screening_history")
  }

  public override fun clearAllTables() {
    // Deletes the rows of both entity tables; room_master_table is not listed, so the identity row
    // survives.
    super.performClear(false, "rules", "screening_history")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Converter requirements are keyed by DAO class and supplied by CallsDao_Impl.
    _typeConvertersMap.put(CallsDao::class, CallsDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, as there are no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so nothing upgrades from an earlier version here.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily created DAO.
   */
  public override fun calls(): CallsDao = _callsDao.value
}
