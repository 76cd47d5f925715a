/*
 * Stores one row per screened call, with an auto-assigned id and an index on time for listing
 * newest first.
 */
package com.calbenor.callblock

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "screening_history", indices = [Index("time")])
data class CallEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val time: Long,
    val numberKey: String,
    val number: String,
    val label: String?,
    val blocked: Boolean
)
