/*
 * Three screening modes, each with a Spanish title, description and summary for the screens;
 * callAction uses only the constant, and an unknown stored name loads as OFF.
 */
package com.calbenor.callblock

enum class Mode(val title: String, val description: String, val summary: String) {
    OFF(
        "Desactivado",
        "Todo entra normal, como si no tuvieras la app.",
        "Todo entra normal, como si no tuvieras la app.",
    ),
    SILENT(
        "Silenciado",
        "Todo entra en silencio y los números que bloqueaste se rechazan solos.",
        "Todo entra en silencio, sin vibrar. Los números que bloqueaste se rechazan solos.",
    ),
    TOTAL(
        "Bloqueo total",
        "Solo pasan los números que dejes pasar.",
        "Solo entran los números que dejaste pasar. El resto se rechaza en silencio.",
    ),
}
