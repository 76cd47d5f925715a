/*
 * Launches MainActivity through the Launcher rule under Robolectric with native graphics, and
 * drives the Compose screens by their visible Spanish texts and content descriptions. Launcher
 * resets the stored settings and grants the requested permissions before launch, and closes the
 * activity after each test. Tests wait for text to appear before acting. They then check either
 * the stored Settings, read through settings(), or what the screen shows. holdRole decides whether
 * a chosen mode may be kept.
 */
package com.calbenor.callblock

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CONTACTS
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.test.espresso.Espresso.pressBack
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreensTest {
    /**
     * An empty rule, because the activity is launched by Launcher, not by the Compose rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @get:Rule val launcher = Launcher()

    /**
     * welcomed = false leaves the welcome screen unfinished. The granted permissions are given
     * before launch.
     */
    private fun start(welcomed: Boolean = true, vararg granted: String) = launcher.start(welcomed, *granted)

    private fun click(text: String) = compose.click(text)

    /**
     * Waits for the home title before opening the settings menu and then the named page.
     */
    private fun openSettings(page: String) {
        compose.waitForText("Bloqueador de llamadas")
        compose.onNodeWithContentDescription("Ajustes").performClick()
        click(page)
    }

    @Test
    fun welcomeWithoutRoleStoresOff() {
        start(welcomed = false)
        compose.waitForText("Te damos la bienvenida")
        // "Empezar" stays disabled until a mode is picked.
        compose.onNodeWithText("Empezar").assertIsNotEnabled()
        click("Bloqueo total")
        click("Empezar")
        compose.waitForText("El filtrado está apagado")
        // Without the screening role the chosen TOTAL is not kept. The mode stays OFF, but the
        // welcome still counts as done.
        assertEquals(Mode.OFF, settings().mode)
        assertEquals(true, settings().welcomed)
    }

    @Test
    fun welcomeWithRoleStoresChosenMode() {
        holdRole()
        start(welcomed = false)
        compose.waitForText("Te damos la bienvenida")
        click("Silenciado")
        click("Empezar")
        // With the role held, home shows the chosen mode, and SILENT is stored.
        compose.waitForText("TU MODO")
        assertEquals(Mode.SILENT, settings().mode)
    }

    @Test
    fun homeRefusesModeWithoutRoleAndStoresItWithRole() {
        start()
        compose.waitForText("El filtrado está apagado")
        click("Silenciado")
        // Without the role, picking a mode opens a notice and the mode stays OFF.
        compose.waitForText("Falta el filtrado")
        click("Entendido")
        assertEquals(Mode.OFF, settings().mode)

        holdRole()
        click("Bloqueo total")
        // Settings are written asynchronously, so the test polls them instead of asserting at
        // once.
        compose.waitUntil(5_000) { settings().mode == Mode.TOTAL }
        compose.waitForText("Solo entran los números que dejaste pasar. El resto se rechaza en silencio.")
        // Without contacts access the notice's button leads to the permissions page.
        click("Arreglarlo")
        compose.waitForText("Abrir ajustes del sistema")
    }

    @Test
    fun filtersTabOpensEachList() {
        start()
        compose.waitForText("Filtros")
        click("Filtros")
        click("Números bloqueados manualmente")
        compose.waitForText("Bloquear este número")
        // The first list is left through the toolbar's back button, the second through system
        // back. Both return to the Filters tab.
        compose.onNodeWithContentDescription("Volver").performClick()
        click("Números permitidos manualmente")
        compose.waitForText("Dejar pasar este número")
        pressBack()
        compose.waitForText("Números bloqueados manualmente")
    }

    @Test
    fun settingsMenuOpensEachPageAndBackReturns() {
        start()
        compose.waitForText("Bloqueador de llamadas")
        compose.onNodeWithContentDescription("Ajustes").performClick()
        // Each pair is a menu entry and a text that only its page shows.
        listOf(
            "Apariencia" to "Tema",
            "Configuración de filtros" to "Bloquear llamadas internacionales",
            "Llamadas y avisos" to "Sonido al bloquear",
            "Permisos" to "Abrir ajustes del sistema",
            "Acerca de" to "Versión 0.2.3-beta",
        ).forEach { (page, content) ->
            click(page)
            compose.waitForText(content)
            compose.onNodeWithContentDescription("Volver").performClick()
            // Waits for the settings menu again before opening the next page.
            compose.waitForText("Ajustes")
        }
        // A final back from the menu returns to home.
        compose.onNodeWithContentDescription("Volver").performClick()
        compose.waitForText("Inicio")
    }

    @Test
    fun appearanceStoresThemeAndAccent() {
        start()
        openSettings("Apariencia")
        click("Oscuro")
        compose.waitUntil(5_000) { settings().theme == ThemeChoice.DARK }
        click("Azul")
        compose.waitUntil(5_000) { settings().accent == AccentChoice.BLUE }
        // Picking an accent is expected to leave dynamic color off.
        assertEquals(false, settings().dynamicColor)
    }

    @Test
    fun filterSwitchesAreStored() {
        // With contacts access already granted, the switch is expected to store true directly.
        start(true, READ_CONTACTS)
        openSettings("Configuración de filtros")
        click("Dejar pasar a tus contactos")
        compose.waitUntil(5_000) { settings().allowContacts }
        click("Bloquear llamadas internacionales")
        compose.waitUntil(5_000) { settings().blockInternational }
    }

    @Test
    fun notificationsAndSoundAreStored() {
        // Notification permission is granted up front, so the notification switch can store true.
        start(true, POST_NOTIFICATIONS)
        openSettings("Llamadas y avisos")
        click("Avisos de llamadas filtradas")
        compose.waitUntil(5_000) { settings().notifications }
        click("Sonido al bloquear")
        compose.waitUntil(5_000) { settings().sound }
    }

    @Test
    fun permissionsShowGrantedAndMissing() {
        start(true, READ_CONTACTS)
        openSettings("Permisos")
        compose.waitForText("Contactos")
        // Each status text is matched through the permission name next to it, so "Permitido" and
        // "Falta" are tied to the right row.
        compose.onNode(hasText("Permitido") and hasAnySibling(hasText("Contactos"))).assertExists()
        compose.onNode(hasText("Falta") and hasAnySibling(hasText("Llamadas recientes"))).assertExists()
        // Phone state and call log still offer their button; contacts, once granted, doesn't.
        compose.onAllNodesWithText("Permitir").assertCountEquals(2)
    }

    @Test
    fun aboutOpensPrivacyChangelogAndShowsToastForLink() {
        start()
        openSettings("Acerca de")
        click("Qué hay de nuevo")
        compose.waitForText("Versión 0.2.3-beta")
        pressBack()
        click("Aviso de privacidad")
        compose.waitForText("Qué guarda en el teléfono")
        pressBack()
        // No app here opens a link, so the link shows the toast.
        shadowOf(app).checkActivities(true)
        click("app-developer.example/call-block")
        assertEquals("No se encontró una aplicación para abrir el enlace.", ShadowToast.getTextOfLatestToast())
        click("Califícanos")
        // The rating entry answers with a thank-you message.
        compose.waitForText("¡Gracias!")
    }

    @Test
    fun shareOpensChooserThroughFileProvider() {
        val scenario = start()
        openSettings("Acerca de")
        click("Compartir app")
        var chooser: Intent? = null
        compose.waitUntil(5_000) {
            // nextStartedActivity consumes the recorded intent, so the first one found is kept
            // through the elvis operator rather than replaced on later polls.
            scenario.onActivity { chooser = chooser ?: shadowOf(it).nextStartedActivity }
            chooser != null
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser wraps the send intent in EXTRA_INTENT. Its stream URI must come from the
        // app's share FileProvider authority.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.calbenor.callblock.share", uri.authority)
    }
}
