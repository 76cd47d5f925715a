package com.calbenor.callblock

// Tipo de fila: bloqueada, permitida o neutral.
enum class RowKind { BLOCKED, ALLOWED, NEUTRAL }
