package com.calbenor.callblock

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

internal val Context.localSettings by preferencesDataStore("settings")
private val modeKey = stringPreferencesKey("mode")
private val themeKey = stringPreferencesKey("theme")
private val dynamicKey = booleanPreferencesKey("dynamic")
private val accentKey = stringPreferencesKey("accent")
private val contactsKey = booleanPreferencesKey("allow_contacts")
private val notificationsKey = booleanPreferencesKey("notifications")
internal val soundKey = booleanPreferencesKey("sound")
private val internationalKey = booleanPreferencesKey("block_international")
private val welcomedKey = booleanPreferencesKey("welcomed")

/**
 * Check order matters. OFF always rings, and a block beats an allow. SILENT silences even allowed
 * numbers, for example SILENT with allowed=true gives SILENCE. TOTAL rings only allowed numbers.
 */
internal fun callAction(mode: Mode, blocked: Boolean, allowed: Boolean): Action =
    when {
        mode == Mode.OFF -> Action.RING
        blocked -> Action.BLOCK
        mode == Mode.SILENT -> Action.SILENCE
        allowed -> Action.RING
        else -> Action.BLOCK
    }
