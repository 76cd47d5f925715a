/*
 * Four tabs, each pairing a Spanish label with a Symbol icon.
 */
package com.calbenor.callblock

// ── Tipos base ──
enum class Tab(val label: String, val icon: Symbol) {
  HOME("Inicio", Symbol.HOME),
  FILTERS("Filtros", Symbol.FILTER),
  HISTORY("Historial", Symbol.HISTORY),
  STATS("Datos", Symbol.STATS),
}
