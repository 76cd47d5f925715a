/*
 * Keeps the app's local state: settings in a Preferences DataStore and number rules and call
 * events in a Room database. Screening and the UI read settings as a Flow mapped to Settings with
 * defaults, or take one snapshot with currentSettings. Phone numbers are turned into comparison
 * keys with PhoneNumberUtils, using a country taken from the network, SIM or locale. The same
 * keying is used for rules, emergency checks and call-log filtering. The store also answers the
 * international, emergency and contact checks and validates rules before saving them. The
 * top-level callAction turns a mode and the blocked/allowed flags into the action.
 */
package com.calbenor.callblock

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.telecom.PhoneAccountHandle
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.room.Room
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Preferences DataStore delegate backed by the "settings" file; every setter below edits it and
 * the settings Flow reads it.
 */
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
 * Order decides precedence: OFF always rings, then a block wins in both other modes. SILENT
 * silences everything else, allowed numbers included. Only TOTAL uses allowed, ringing allowed
 * numbers and blocking the rest. Example: TOTAL, blocked=false, allowed=false gives BLOCK.
 */
internal fun callAction(mode: Mode, blocked: Boolean, allowed: Boolean): Action =
    when {
        mode == Mode.OFF -> Action.RING
        blocked -> Action.BLOCK
        mode == Mode.SILENT -> Action.SILENCE
        allowed -> Action.RING
        else -> Action.BLOCK
    }

class LocalStore(private val context: Context) {
    /**
     * Built when the store is created; calls is the DAO that rules and events go through.
     */
    private val database = Room.databaseBuilder(context, CallsDatabase::class.java, "calls.db").build()
    val calls = database.calls()

    /**
     * Missing or unknown stored values fall back to defaults: mode OFF, system theme, default
     * accent, dynamic colour on, every other flag off.
     */
    val settings: Flow<Settings> = context.localSettings.data.map { value ->
        Settings(
            mode = Mode.entries.firstOrNull { it.name == value[modeKey] } ?: Mode.OFF,
            theme = ThemeChoice.entries.firstOrNull { it.name == value[themeKey] } ?: ThemeChoice.SYSTEM,
            dynamicColor = value[dynamicKey] ?: true,
            accent = AccentChoice.entries.firstOrNull { it.name == value[accentKey] } ?: AccentChoice.DEFAULT,
            allowContacts = value[contactsKey] ?: false,
            notifications = value[notificationsKey] ?: false,
            sound = value[soundKey] ?: false,
            blockInternational = value[internationalKey] ?: false,
            welcomed = value[welcomedKey] ?: false,
        )
    }

    suspend fun currentSettings() = settings.first()
    suspend fun setMode(value: Mode) { context.localSettings.edit { it[modeKey] = value.name } }
    suspend fun setTheme(value: ThemeChoice) { context.localSettings.edit { it[themeKey] = value.name } }
    suspend fun setDynamic(value: Boolean) { context.localSettings.edit { it[dynamicKey] = value } }
    /**
     * Picking an accent turns dynamic colour off in the same edit, so both values change together.
     */
    suspend fun setAccent(value: AccentChoice) {
        context.localSettings.edit {
            it[accentKey] = value.name
            it[dynamicKey] = false
        }
    }
    suspend fun setContacts(value: Boolean) { context.localSettings.edit { it[contactsKey] = value } }
    suspend fun setNotifications(value: Boolean) { context.localSettings.edit { it[notificationsKey] = value } }
    suspend fun setSound(value: Boolean) { context.localSettings.edit { it[soundKey] = value } }
    suspend fun setInternational(value: Boolean) { context.localSettings.edit { it[internationalKey] = value } }
    /**
     * Sets the mode and the welcomed flag in one edit.
     */
    suspend fun finishWelcome(mode: Mode) {
        context.localSettings.edit {
            it[modeKey] = mode.name
            it[welcomedKey] = true
        }
    }

    fun numberKey(raw: String) = numberKey(raw, phoneCountry())

    /**
     * Strips formatting with normalizeNumber; a blank result gives "". With a country, it tries
     * E.164, for example "612 34 56 78" with ES becomes "+34612345678". When formatting returns
     * null or no country is known, the normalized digits are kept, so keys for one number can
     * differ if the country changes.
     */
    private fun numberKey(value: String, country: String?): String {
        val normal = PhoneNumberUtils.normalizeNumber(value)
        if (normal.isBlank()) return ""
        return country?.let { PhoneNumberUtils.formatNumberToE164(normal, it) } ?: normal
    }

    /**
     * Tries network, then SIM, then locale country and keeps the first two-letter value, which
     * skips empty strings. The result is uppercased for the E.164 formatter; null when none
     * qualifies.
     */
    private fun phoneCountry(): String? {
        val phone = context.getSystemService(TelephonyManager::class.java)
        return sequenceOf(
            runCatching { phone.networkCountryIso }.getOrNull(),
            runCatching { phone.simCountryIso }.getOrNull(),
            context.resources.configuration.locales[0]?.country,
        ).filterNotNull().firstOrNull { it.length == 2 }?.uppercase()
    }

    fun has(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Uses the TelephonyManager for the call's own account when one is given, falling back to the
     * default one. SIM country comes before network country. An unknown home country, an
     * unparsable or impossible number, or an unknown region all give false. A different calling
     * code gives true. So does a different region under the same code, for example home US and a
     * +1 number from CA.
     */
    fun isInternational(number: String, account: PhoneAccountHandle?): Boolean {
        val system = context.getSystemService(TelephonyManager::class.java)
        val phone = if (account == null) system else runCatching { system.createForPhoneAccountHandle(account) }.getOrNull() ?: system
        val country = sequenceOf(
            runCatching { phone.simCountryIso }.getOrNull(),
            runCatching { phone.networkCountryIso }.getOrNull(),
        ).filterNotNull().firstOrNull { it.length == 2 }?.uppercase() ?: return false
        val phoneTools = PhoneNumberUtil.getInstance()
        val countryCode = phoneTools.getCountryCodeForRegion(country)
        // The library returns 0 for regions it does not know.
        if (countryCode == 0) return false
        val parsedNumber = try {
            // The home country is the default region, so numbers without a leading + parse as
            // domestic.
            phoneTools.parse(number, country)
        } catch (_: NumberParseException) {
            return false
        }
        if (!phoneTools.isPossibleNumber(parsedNumber)) return false
        if (parsedNumber.countryCode != countryCode) return true
        return phoneTools.getRegionCodeForNumber(parsedNumber)?.let { it != country } ?: false
    }

    /**
     * The system check runs first; reading emergencyNumberList needs READ_PHONE_STATE, so without
     * it only that check counts. Otherwise every listed emergency number is compared by key, so
     * formatting differences still match.
     */
    fun isEmergency(number: String): Boolean {
        val phone = context.getSystemService(TelephonyManager::class.java)
        if (phone.isEmergencyNumber(number)) return true
        if (!has(Manifest.permission.READ_PHONE_STATE)) return false
        val country = phoneCountry()
        val key = numberKey(number, country)
        return phone.emergencyNumberList.values.any { list ->
            list.any { numberKey(it.number, country) == key }
        }
    }

    /**
     * PhoneLookup matches the number against contacts and returns the first display name. It gives
     * null when the permission is missing, the query returns no cursor, or nothing matches.
     */
    fun contact(number: String): PhoneEntry? {
        if (!has(Manifest.permission.READ_CONTACTS)) return null
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        return context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) PhoneEntry(number, it.getString(0)) else null }
    }

    /**
     * Newest calls first, capped at 100 entries. Entries with a null number or fewer than 3 digits
     * in their key are skipped.
     */
    fun recentPhoneCalls(): List<PhoneEntry> {
        val country = phoneCountry()
        return context.contentResolver.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE),
            null,
            null,
            "${CallLog.Calls.DATE} DESC",
        )?.use {
            buildList {
                // The size check runs before moveToNext, so the cursor stops advancing once 100
                // entries are collected.
                while (size < 100 && it.moveToNext()) {
                    val number = it.getString(0) ?: continue
                    if (numberKey(number, country).count(Char::isDigit) >= 3) {
                        add(PhoneEntry(number, it.getString(1), it.getLong(2)))
                    }
                }
            }
        }.orEmpty()
    }

    /**
     * Returns null on success or a user-facing message explaining the rejection; old is the rule
     * being edited, or null for a new one.
     */
    suspend fun saveRule(old: NumberRule?, blocked: Boolean, label: String, number: String): String? {
        val raw = number.trim()
        val key = numberKey(raw)
        // Only digits, plus, space, parentheses, dash, dot and non-breaking space are accepted in
        // the typed text.
        val hasBadText = raw.any { !it.isDigit() && it !in "+ ()-.\u00A0" }
        // Digits are counted on the key, so digits added by E.164 formatting count toward the 3 to
        // 20 range.
        val digits = key.count(Char::isDigit)
        if (hasBadText || digits !in 3..20) return "Revisa el número. Parece que falta algo o sobra algún carácter."
        // A failing emergency check counts as an emergency number.
        if (blocked && runCatching { isEmergency(raw) }.getOrDefault(true)) return "Ese número no se puede bloquear porque es de emergencia."
        // Refuses to allow a number that is already a contact, unless an existing rule with the
        // same key is being edited. For a new rule old is null, so the key check always passes.
        if (!blocked && old?.numberKey != key && contact(raw) != null) return "Este número ya está en tus contactos. Si quieres que pase, activa «Dejar pasar a tus contactos» en Filtros."
        val rule = NumberRule(key, blocked, raw, label.trim())
        // A false result from replace is reported to the user as a duplicate.
        return if (calls.replace(old, rule)) null else "Ese número ya está en la lista."
    }
}
