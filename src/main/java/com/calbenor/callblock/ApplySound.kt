/*
 * Passes the sound toggle to LocalStore.setSound, suspending until it returns.
 */
package com.calbenor.callblock

suspend fun applySound(store: LocalStore, enabled: Boolean) {
  store.setSound(enabled)
}
