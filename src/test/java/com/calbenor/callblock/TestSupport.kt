package com.calbenor.callblock

import android.app.role.RoleManager
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.PhoneLookup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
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

/**
 * Clicks the node with this text. On a scrolling page it is scrolled into view first and clicked
 * through its click action, since the floating tab bar may cover the page's lowest visible line.
 */
internal fun ComposeTestRule.click(text: String) = onNodeWithText(text).run {
    if (hasAnyAncestor(hasScrollAction()).matches(fetchSemanticsNode())) performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    else performClick()
}

/**
 * Starts the app as the launcher does, after the given settings and grants. The activity is closed
 * after the test, so that its composition can't keep a later test's Compose from going idle.
 */
class Launcher : ExternalResource() {
    private var scenario: ActivityScenario<MainActivity>? = null

    fun start(welcomed: Boolean = true, vararg granted: String): ActivityScenario<MainActivity> {
        resetSettings(welcomed)
        shadowOf(app).grantPermissions(*granted)
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    override fun after() {
        scenario?.close()
    }
}

/** A system provider played by a test: it answers queries only. */
abstract class ReadOnlyProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

/** The phone's contacts, played by the test: one contact, Ana, at 600555666. */
class FakeContacts : ReadOnlyProvider() {
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(PhoneLookup.DISPLAY_NAME)).apply { if (uri.lastPathSegment == "600555666") addRow(arrayOf("Ana")) }
}
