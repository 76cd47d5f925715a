/*
 * Reads and writes the rule lists and the screening history. Rules are keyed by number key plus
 * list flag, and replace runs its check, delete and upsert as one transaction.
 */
package com.calbenor.callblock

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class CallsDao {
    @Query("DELETE FROM rules WHERE numberKey = :key AND blocked = :blocked")
    abstract suspend fun delete(key: String, blocked: Boolean)

    @Query("SELECT * FROM rules WHERE blocked = :blocked ORDER BY numberKey")
    abstract fun rules(blocked: Boolean): Flow<List<NumberRule>>

    @Query("SELECT * FROM rules WHERE numberKey = :key")
    abstract suspend fun rulesFor(key: String): List<NumberRule>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsert(rule: NumberRule)

    // Returns false without changes if the new key already has a rule in the same list.
    @Transaction
    open suspend fun replace(old: NumberRule?, rule: NumberRule): Boolean {
        // A new rule (old is null) is always checked. An edit that keeps its key skips the check,
        // for example old key A to new key A.
        if (old?.numberKey != rule.numberKey && rulesFor(rule.numberKey).any { it.blocked == rule.blocked }) return false
        // The old row is deleted only when the key changed. A same-key edit is simply overwritten
        // by the REPLACE upsert.
        if (old != null && old.numberKey != rule.numberKey) delete(old.numberKey, old.blocked)
        upsert(rule)
        return true
    }

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insert(event: CallEvent)

    @Query("SELECT * FROM screening_history ORDER BY time DESC")
    abstract fun history(): Flow<List<CallEvent>>
}
