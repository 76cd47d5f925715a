package com.calbenor.callblock

/**
 * Callbacks the UI uses for permission prompts, system-settings navigation,
 * toggling notifications and sharing.
 */
data class Actions(
    val requestRole: () -> Unit,
    val requestPhone: () -> Unit,
    val requestCallLog: () -> Unit,
    val requestContacts: () -> Unit,
    val openSystemSettings: () -> Unit,
    val toggleNotifications: (Boolean) -> Unit,
    val share: () -> Unit,
)
