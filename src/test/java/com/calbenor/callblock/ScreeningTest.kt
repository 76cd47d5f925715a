/*
 * Runs IncomingCallService's onScreenCall on built incoming-call details under Robolectric, then
 * checks the response, the logged call history and the notification channel for each filtering
 * mode. setUp clears settings, holds the screening role, grants and enables notifications. Each
 * test then sets the mode and rules through app.store before calling screen. screen polls until
 * the service has answered and the history holds the expected number of events. action turns the
 * response flags back into an Action for comparison.
 */
package com.calbenor.callblock

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CONTACTS
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import android.telephony.TelephonyManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallScreeningService

@RunWith(RobolectricTestRunner::class)
class ScreeningTest {
    /**
     * A getter, so each read returns every notification posted so far, including those from the
     * latest screen call.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        // Starts each test from cleared settings, with the welcome finished in Mode.OFF.
        resetSettings()
        holdRole()
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Notifications are switched on so the tests can assert which channel a filtered call
        // used.
        runBlocking { app.store.setNotifications(true) }
    }

    private fun mode(value: Mode) = runBlocking { app.store.setMode(value) }

    /**
     * first() takes the history as it stands now, not a live stream.
     */
    private fun history() = runBlocking { app.store.calls.history().first() }

    /** Screens an incoming call as the telecom service would, and waits for the service's answer. */
    private fun screen(number: String, logged: Int = 0): CallResponse {
        val service = Robolectric.setupService(IncomingCallService::class.java)
        service.onScreenCall(
            CallDetailsBuilder.newBuilder()
                .setHandle(Uri.fromParts("tel", number, null))
                .setCallDirection(Call.Details.DIRECTION_INCOMING)
                .build(),
        )
        val shadow = Shadow.extract<ShadowCallScreeningService>(service)
        // The loop stops once a response exists and the history has at least `logged` events, or
        // after 10 s of wall time. For example, logged = 1 waits until the blocked call is
        // written, not just answered.
        val end = System.currentTimeMillis() + 10_000
        // The decision is taken off the main thread; the 2.8 s ring timeout never fires because
        // Robolectric's main clock stands still.
        while ((!shadow.lastRespondToCallInput.isPresent || history().size < logged) && System.currentTimeMillis() < end) {
            // Runs tasks posted to the main looper, which the service's background work may depend
            // on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // A short pause lets any work still pending after the response settle before the caller
        // asserts.
        Thread.sleep(100)
        // Optional.get() throws if no answer came before the deadline, so a hung service fails the
        // test here.
        return shadow.lastRespondToCallInput.get().callResponse
    }

    /**
     * A call counts as BLOCK only when it is both rejected and disallowed. Any other response that
     * silences counts as SILENCE, and everything else counts as RING.
     */
    private fun CallResponse.action() = when {
        rejectCall && disallowCall -> Action.BLOCK
        silenceCall -> Action.SILENCE
        else -> Action.RING
    }

    @Test
    fun offRingsAndLogsNothing() {
        mode(Mode.OFF)
        assertEquals(Action.RING, screen("600123456").action())
        // In OFF the call rings and nothing is logged.
        assertEquals(emptyList<CallEvent>(), history())
    }

    @Test
    fun silentSilencesAndNotifiesQuietly() {
        mode(Mode.SILENT)
        assertEquals(Action.SILENCE, screen("600123456", logged = 1).action())
        assertEquals(false, history().single().blocked)
        assertEquals("filtered_quiet", notifications.single().channelId)
    }

    @Test
    fun silentRejectsABlockedNumberWithSound() = runBlocking {
        mode(Mode.SILENT)
        app.store.setSound(true)
        // The rule's label, "Spam", is expected to come back on the logged event.
        app.store.saveRule(null, true, "Spam", "600123456")
        assertEquals(Action.BLOCK, screen("600123456", logged = 1).action())
        val event = history().single()
        assertEquals("Spam" to true, event.label to event.blocked)
        // With sound on, a blocked call uses blocked_sound, while SILENT without a rule uses
        // filtered_quiet.
        assertEquals("blocked_sound", notifications.single().channelId)
    }

    @Test
    fun totalRejectsAllButAllowedAndEmergencyNumbers() = runBlocking {
        mode(Mode.TOTAL)
        app.store.saveRule(null, false, "Ana", "600111222")
        // Only the unknown number is blocked and logged. The allowed number and the emergency
        // number 112 ring unlogged, so exactly one event and one notification remain.
        assertEquals(Action.BLOCK, screen("600123456", logged = 1).action())
        assertEquals(Action.RING, screen("600111222").action())
        assertEquals(Action.RING, screen("112").action())
        assertEquals(1, history().size)
        assertEquals("filtered_quiet", notifications.single().channelId)
    }

    @Test
    fun totalLetsContactsThroughOnlyWhenAsked() = runBlocking {
        // The fake provider resolves 600555666 to the contact Ana.
        Robolectric.setupContentProvider(FakeContacts::class.java, ContactsContract.AUTHORITY)
        shadowOf(app).grantPermissions(READ_CONTACTS)
        mode(Mode.TOTAL)
        // A known contact is still blocked in TOTAL until contacts are allowed.
        assertEquals(Action.BLOCK, screen("600555666", logged = 1).action())
        app.store.setContacts(true)
        assertEquals(Action.RING, screen("600555666").action())
    }

    @Test
    fun internationalBlockRejectsForeignNumbersWithoutARule() = runBlocking {
        // With an "es" SIM, both +33 and +44 numbers count as foreign.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("es")
        mode(Mode.SILENT)
        app.store.setInternational(true)
        app.store.saveRule(null, false, "", "+44 7700 900123")
        assertEquals(Action.BLOCK, screen("+33 6 12 34 56 78", logged = 1).action())
        // The allowed +44 number escapes the international block and falls back to SILENT's
        // silencing. logged = 2 waits for its event.
        assertEquals(Action.SILENCE, screen("+44 7700 900123", logged = 2).action())
        // The +44 call, screened last, is expected at the head of the history, keyed with its +44
        // prefix.
        assertTrue(history().first().numberKey.startsWith("+44"))
    }
}
