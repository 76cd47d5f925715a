/*
 * Robolectric tests that drive the app through its Compose UI and through LocalStore. They cover
 * adding, rejecting, editing and deleting a blocked number, filling the form from a fake call log,
 * requesting call log access, the rules saveRule enforces, and how a stored call appears in
 * history and data. Each UI test starts the app through the launcher rule, with any permissions to
 * grant, then waits on visible text before acting, since saves and queries finish asynchronously.
 */
package com.calbenor.callblock

import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertTextEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The phone's call log, played by the test: two recent calls, newest first. */
class FakeCallLog : ReadOnlyProvider() {
    /**
     * Ignores projection, selection and sort order and always returns the same two rows. The rows
     * are pre-sorted with DATE 2000 before 1000, and the second has no cached name.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE)).apply {
            addRow(arrayOf("600111222", "Ana", 2_000L))
            addRow(arrayOf("600333444", null, 1_000L))
        }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    /**
     * The empty rule creates no activity itself. Each test starts one through launcher.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @get:Rule val launcher = Launcher()

    /**
     * first() blocks for the Flow's current emission, giving a snapshot of one list.
     */
    private fun rules(blocked: Boolean) = runBlocking { app.store.calls.rules(blocked).first() }

    /**
     * Grants only the permissions listed, opens the blocked list from the Filtros tab, and waits
     * for its add button. It returns the launcher's result, which
     * importWithoutCallLogAccessOffersIt uses as an activity scenario.
     */
    private fun openBlockedList(vararg granted: String) = launcher.start(true, *granted).also {
        compose.waitForText("Filtros")
        compose.click("Filtros")
        compose.onNodeWithText("Números bloqueados manualmente").performClick()
        compose.waitForText("Bloquear este número")
    }

    /**
     * The edit dialog reuses the field descriptions, so inDialog picks the copy inside or outside
     * the dialog. The field is cleared before typing.
     */
    private fun type(field: String, text: String, inDialog: Boolean = false) =
        compose.onNode(hasContentDescription(field) and if (inDialog) hasAnyAncestor(isDialog()) else !hasAnyAncestor(isDialog()))
            .apply { performTextClearance() }.performTextInput(text)

    /**
     * Matches the button only inside the dialog, so a same-named button on the page behind is not
     * hit.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun addEditAndDeleteABlockedNumber() {
        openBlockedList()
        // The letter "a" makes the number invalid, so adding must show the check message.
        type("Número", "60 0a1")
        compose.click("Bloquear este número")
        compose.waitForText("Revisa el número. Parece que falta algo o sobra algún carácter.")

        type("Nombre (opcional)", "Spam")
        type("Número", "600 123 456")
        compose.click("Bloquear este número")
        compose.waitForText("Eliminar")
        // The number is kept as typed, spaces included.
        assertEquals(listOf("600 123 456"), rules(true).map { it.number })

        // The form still holds the saved number, so adding it again must hit the duplicate check.
        compose.click("Bloquear este número")
        compose.waitForText("Ese número ya está en la lista.")

        // Index 1 selects the second node showing "Spam", which is the one that opens the edit
        // dialog.
        compose.onAllNodesWithText("Spam")[1].performClick()
        type("Número", "600 999 888", inDialog = true)
        dialogButton("Guardar")
        // The save finishes asynchronously, so the test polls the store for up to 5 seconds.
        compose.waitUntil(5_000) { rules(true).map { it.number } == listOf("600 999 888") }
        // The dialog has closed once its "Editar número" title is gone.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Editar número").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("600 999 888").assertExists()

        compose.click("Eliminar")
        dialogButton("Eliminar")
        compose.waitForText("Todavía no agregas números para bloquear.")
        assertEquals(emptyList<NumberRule>(), rules(true))
    }

    @Test
    fun importFillsTheFormFromRecentCalls() {
        // Registers the fake under the call log authority, so the app's queries resolve to it.
        Robolectric.setupContentProvider(FakeCallLog::class.java, CallLog.AUTHORITY)
        openBlockedList(READ_CALL_LOG)
        compose.click("Elegir de mis llamadas recientes")
        // The second row appearing means both fake rows have loaded.
        compose.waitForText("600333444")
        compose.onNodeWithText("Ana").performClick()
        // The raw number, without spaces, is copied into the form.
        compose.onNodeWithContentDescription("Número").assertTextEquals("600111222")
        compose.onNodeWithContentDescription("Nombre (opcional)").assertTextEquals("Ana")
    }

    @Test
    fun importWithoutCallLogAccessOffersIt() {
        // No permission is granted, so the import must ask for call log access.
        val scenario = openBlockedList()
        compose.click("Elegir de mis llamadas recientes")
        compose.click("Dar acceso al historial")
        // Checks that the single permission requested was READ_CALL_LOG.
        scenario.onActivity { assertEquals(listOf(READ_CALL_LOG), shadowOf(it).lastRequestedPermission.requestedPermissions.toList()) }
    }

    @Test
    fun saveRuleRefusesDuplicatesAndMovesEdits() = runBlocking {
        val store = app.store
        // saveRule returns null on success and a message on refusal.
        assertNull(store.saveRule(null, true, "", "600 123 456"))
        // "600123456" is refused after "600 123 456" was saved, so the duplicate check ignores
        // spacing.
        assertEquals("Ese número ya está en la lista.", store.saveRule(null, true, "Otro", "600123456"))
        // The same number may stand in the other list.
        assertNull(store.saveRule(null, false, "", "600123456"))
        val old = rules(true).single()
        // Editing moves the rule: the old key is gone from the blocked list, and the new label
        // replaces it.
        assertNull(store.saveRule(old, true, "Nuevo", "600 999 888"))
        assertEquals(emptyList<NumberRule>(), store.calls.rulesFor(old.numberKey).filter { it.blocked })
        assertEquals(listOf("Nuevo"), rules(true).map { it.label })
        // "112" is refused as an emergency number.
        assertEquals("Ese número no se puede bloquear porque es de emergencia.", store.saveRule(null, true, "", "112"))
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(READ_CONTACTS)
        // With contacts access granted, allowing a number from the fake contacts returns a
        // message, not null.
        assertTrue(store.saveRule(null, false, "", "600555666")!!.startsWith("Este número ya está en tus contactos."))
    }

    @Test
    fun historyAndDataShowAScreenedCall() {
        runBlocking {
            // The time is set to now so the event falls in this week's data.
            app.store.calls.insert(CallEvent(time = System.currentTimeMillis(), numberKey = "600123456", number = "600123456", label = "Spam", blocked = true))
        }
        launcher.start()
        compose.waitForText("Historial")
        compose.onNodeWithText("Historial").performClick()
        compose.waitForText("Spam")
        compose.onNodeWithText("Bloqueada").assertExists()
        compose.onNodeWithText("Datos").performClick()
        // "1 vez" shows the single call counted for its number.
        compose.waitForText("1 vez")
        compose.onNodeWithText("Spam").assertExists()
        compose.onNodeWithText("Esta semana · 1 bloqueadas y 0 en silencio").assertExists()
    }
}
