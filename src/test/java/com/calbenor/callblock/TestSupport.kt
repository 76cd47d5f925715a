package com.calbenor.callblock

import android.app.role.RoleManager
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

internal val app: BlockerApplication get() = ApplicationProvider.getApplicationContext()

internal fun settings(): Settings = runBlocking { app.store.currentSettings() }

/** The settings DataStore outlives a test in the same sandbox, so every test starts from a cleared one. */
internal fun resetSettings(welcomed: Boolean = true) = runBlocking {
    app.localSettings.edit { it.clear() }
    if (welcomed) app.store.finishWelcome(Mode.OFF)
}

internal fun holdRole() = shadowOf(app.getSystemService(RoleManager::class.java)).run {
    addAvailableRole(RoleManager.ROLE_CALL_SCREENING)
    addHeldRole(RoleManager.ROLE_CALL_SCREENING)
}

internal fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
