package com.calbenor.callblock

/**
 * Each list carries its display title and whether its rules are blocking ones.
 */
internal enum class ManualList(val title: String, val blocked: Boolean) {
    BLOCKED("Números bloqueados manualmente", true),
    ALLOWED("Números permitidos manualmente", false),
}
