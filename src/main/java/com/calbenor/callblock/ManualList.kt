package com.calbenor.callblock

/**
 * Each list carries its display title. Only BLOCKED is marked locked.
 */
internal enum class ManualList(val title: String, val locked: Boolean) {
    BLOCKED("Números bloqueados manualmente", true),
    ALLOWED("Números permitidos manualmente", false),
}
