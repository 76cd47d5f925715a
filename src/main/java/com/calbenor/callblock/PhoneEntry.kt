package com.calbenor.callblock

// Número con etiqueta opcional y momento opcional.
data class PhoneEntry(
    val number: String,
    val label: String?,
    val time: Long? = null,
)
