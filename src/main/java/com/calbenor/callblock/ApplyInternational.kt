/*
 * Passes the international toggle to LocalStore.setInternational, suspending until it returns.
 */
package com.calbenor.callblock

// ── Preferencias ──
suspend fun applyInternational(store: LocalStore, enabled: Boolean) {
  store.setInternational(enabled)
}
