package com.calbenor.callblock

// Datos de un permiso requerido por app.
internal data class PermissionInfo(
    val icon: Symbol,
    val title: String,
    val detail: String,
    val allowed: Boolean,
    val button: String,
    val open: (() -> Unit)?,
)
