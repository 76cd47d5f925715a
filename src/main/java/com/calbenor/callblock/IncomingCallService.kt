/*
 * Decides how each incoming call is handled and answers the system's call screening request. Calls
 * with no tel: number and emergency callback or network-identified emergency calls ring at once.
 * Other calls are looked up in a coroutine on the application scope, which reads settings, manual
 * rules, the international check and contacts from the store. A fallback ring is posted to the
 * main thread at the same time. One AtomicBoolean per call lets only the first of these two
 * answers reach respondToCall. Only when the coroutine's answer is accepted and is not RING is a
 * CallEvent stored and, if enabled, a notification posted.
 */
package com.calbenor.callblock

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.launch

class IncomingCallService : CallScreeningService() {
    /**
     * Main-looper handler used only to schedule and cancel the fallback ring for each call.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun onScreenCall(details: Call.Details) {
        // Outgoing calls get no response from this method.
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) return
        // Shared by the timeout runnable and the coroutine; respond flips it once, so whichever
        // calls respond second gets false and sends nothing.
        val reply = AtomicBoolean(false)
        // Only tel: handles yield a number; a null handle or another scheme leaves it null, which
        // takes the immediate-ring branch below.
        val number = details.handle?.takeIf { it.scheme == "tel" }?.schemeSpecificPart
        if (details.hasProperty(Call.Details.PROPERTY_EMERGENCY_CALLBACK_MODE) ||
            details.hasProperty(Call.Details.PROPERTY_NETWORK_IDENTIFIED_EMERGENCY_CALL) ||
            number.isNullOrBlank()
        ) {
            respond(reply, details, Action.RING)
            return
        }
        // Let the call ring if screening does not finish in time.
        val timeout = Runnable { respond(reply, details, Action.RING) }
        main.postDelayed(timeout, 2_800)
        val app = application as BlockerApplication
        // Taken before the async lookups, so the stored event and the notification id use the
        // moment of screening rather than the moment of logging.
        val screenedAt = System.currentTimeMillis()
        app.scope.launch {
            // Any exception while deciding becomes null, which is handled exactly like RING: the
            // call rings and nothing is logged.
            val decision = runCatching {
                val settings = app.store.currentSettings()
                if (settings.mode == Mode.OFF || app.store.isEmergency(number)) return@runCatching null
                val key = app.store.numberKey(number)
                // numberKey returns an empty string when normalizing leaves nothing, so such
                // numbers ring unscreened.
                if (key.isEmpty()) return@runCatching null
                val rules = app.store.calls.rulesFor(key)
                val manuallyBlocked = rules.any { it.blocked }
                val manuallyAllowed = rules.any { !it.blocked }
                // Only checked when the number has no manual rule in either list, so a manual
                // allow overrides the international block.
                val international = settings.blockInternational &&
                    !manuallyBlocked &&
                    !manuallyAllowed &&
                    app.store.isInternational(number, details.accountHandle)
                // Contacts are looked up only in TOTAL mode, because callAction ignores allowed in
                // SILENT mode. The lookup is also skipped when a rule or the international check
                // has already decided.
                val trustedContact = if (
                    settings.allowContacts &&
                    settings.mode == Mode.TOTAL &&
                    !manuallyBlocked &&
                    !manuallyAllowed &&
                    !international
                ) {
                    app.store.contact(number)
                } else {
                    null
                }
                // Example: TOTAL mode, no rules, not international, contact found gives
                // allowed=true and RING. The same number with no contact gives BLOCK. In SILENT
                // mode a manually allowed number still gives SILENCE.
                val action = callAction(
                    mode = settings.mode,
                    blocked = manuallyBlocked || international,
                    allowed = manuallyAllowed || trustedContact != null,
                )
                // Calls that ring normally leave no event and no notification.
                if (action == Action.RING) return@runCatching null
                Triple(
                    action,
                    CallEvent(
                        time = screenedAt,
                        number = number,
                        numberKey = key,
                        label = rules.firstOrNull { it.blocked }?.label?.takeIf(String::isNotBlank)
                            ?: rules.firstOrNull { !it.blocked }?.label?.takeIf(String::isNotBlank),
                        blocked = action == Action.BLOCK,
                    ),
                    settings,
                )
            }.getOrNull()
            val action = decision?.first ?: Action.RING
            val answered = respond(reply, details, action)
            // Cancels the fallback ring after answering. If the fallback already ran, respond
            // above returned false.
            main.removeCallbacks(timeout)
            // Logging happens only if this answer was the accepted one and respondToCall did not
            // throw.
            if (!answered || decision == null) return@launch
            // Insert and notification failures are swallowed separately, so a failed insert still
            // lets the notification go out.
            runCatching { app.store.calls.insert(decision.second) }
            if (decision.third.notifications) {
                runCatching { notifyFiltered(decision.second, decision.third) }
            }
        }
    }

    /**
     * Returns true only for the caller that claims the reply and whose respondToCall call
     * succeeds. If respondToCall throws, the flag stays set, so no second answer is attempted.
     * RING sends a default response, which lets the call through.
     */
    private fun respond(reply: AtomicBoolean, details: Call.Details, action: Action): Boolean {
        if (!reply.compareAndSet(false, true)) return false
        val response = CallResponse.Builder()
        when (action) {
            Action.RING -> Unit
            Action.SILENCE -> response.setSilenceCall(true)
            // Blocking disallows and rejects the call and skips the missed-call notification.
            Action.BLOCK -> response.setDisallowCall(true)
                .setRejectCall(true)
                .setSkipNotification(true)
        }
        return runCatching { respondToCall(details, response.build()) }.isSuccess
    }

    private fun notifyFiltered(event: CallEvent, settings: Settings) {
        val app = application as BlockerApplication
        // On Android 13 and later, nothing is posted without the notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !app.store.has(Manifest.permission.POST_NOTIFICATIONS)
        ) return
        val manager = getSystemService(NotificationManager::class.java)
        // The sound channel is used only for blocked calls with the sound setting on; silenced
        // calls always use the quiet channel.
        val channel = if (event.blocked && settings.sound) "blocked_sound" else "filtered_quiet"
        // Re-creating an existing channel id does not change its sound or importance, so these
        // values only apply the first time each channel is created.
        manager.createNotificationChannel(
            NotificationChannel(
                channel,
                if (channel == "blocked_sound") "Bloqueos con sonido" else "Avisos sin sonido",
                if (channel == "blocked_sound") {
                    NotificationManager.IMPORTANCE_DEFAULT
                } else {
                    NotificationManager.IMPORTANCE_LOW
                },
            ).apply {
                enableVibration(false)
                if (channel == "blocked_sound") {
                    setSound(
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build(),
                    )
                } else {
                    setSound(null, null)
                }
            },
        )
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that opens MainActivity.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Tag plus an id taken from the event time hash gives each event its own notification. Two
        // events in the same millisecond would replace each other.
        manager.notify(
            "screening",
            event.time.hashCode(),
            Notification.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_screening)
                .setContentTitle(
                    if (event.blocked) "Bloqueamos una llamada" else "Una llamada entró en silencio",
                )
                .setContentText(event.label ?: event.number)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
    }
}
