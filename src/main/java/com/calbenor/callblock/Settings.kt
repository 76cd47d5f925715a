/*
 * Holds user preferences in one immutable value whose defaults leave mode OFF and every flag false
 * except dynamicColor.
 */
package com.calbenor.callblock

/**
 * Updates go through copy(), which keeps all unnamed fields.
 */
data class Settings(
    val mode: Mode = Mode.OFF,
    val theme: ThemeChoice = ThemeChoice.SYSTEM,
    val dynamicColor: Boolean = true,
    val accent: AccentChoice = AccentChoice.DEFAULT,
    val allowContacts: Boolean = false,
    val notifications: Boolean = false,
    val sound: Boolean = false,
    val blockInternational: Boolean = false,
    val welcomed: Boolean = false,
)
