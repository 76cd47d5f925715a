/*
 * Room database at schema version 1 with the rules and screening history tables, exposing one DAO.
 */
package com.calbenor.callblock

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(
    entities = [NumberRule::class, CallEvent::class],
    version = 1,
    exportSchema = true
)
abstract class CallsDatabase : RoomDatabase() {
    abstract fun calls(): CallsDao
}
