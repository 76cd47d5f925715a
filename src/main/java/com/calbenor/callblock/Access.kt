package com.calbenor.callblock

/**
 * Permission state exposed to the UI: call-screening role availability and grant,
 * plus the phone, call log, contacts and notification permissions.
 */
data class Access(
    val roleAvailable: Boolean = false,
    val role: Boolean = false,
    val phone: Boolean = false,
    val callLog: Boolean = false,
    val contacts: Boolean = false,
    val notifications: Boolean = false,
)
