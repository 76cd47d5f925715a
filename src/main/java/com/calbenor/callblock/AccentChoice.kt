package com.calbenor.callblock

/* ──────────────────────────────────────────────────────────────────────────────
 * Theme
 * ──────────────────────────────────────────────────────────────────────────── */

/**
 * Selectable accent colours as ARGB values: [light]/[dark] for each theme mode,
 * plus a tonal companion for each in [lightTone]/[darkTone].
 */
enum class AccentChoice(
    val label: String,
    val light: Long,
    val dark: Long,
    val lightTone: Long,
    val darkTone: Long,
) {
    /**
     * Labels are user-facing text used as given. Each colour is an ARGB Long with alpha byte 0xFF,
     * so all are fully opaque, and no value fits in Int.
     */
    DEFAULT("Predeterminado",  0xFF00575C, 0xFF81D3D8, 0xFF9DF2F5, 0xFF004F53),
    BLUE("Azul",          0xFF194EA3, 0xFFADC6FF, 0xFFD8E4FF, 0xFF25447A),
    PURPLE("Morado",      0xFF68429A, 0xFFD7BAFF, 0xFFEEDDFF, 0xFF4F3474),
    GREEN("Verde",        0xFF28653E, 0xFF9CD6A7, 0xFFCCF8D4, 0xFF214C31),
    PINK("Rosa",          0xFF9C3B68, 0xFFF5AECD, 0xFFFFDAE9, 0xFF65334C),
    ORANGE("Naranja",     0xFF94431A, 0xFFFFB690, 0xFFFFDCCB, 0xFF693917),
}
