/*
 * Passes the contacts toggle to LocalStore.setContacts, suspending until it returns.
 */
package com.calbenor.callblock

suspend fun applyContacts(store: LocalStore, enabled: Boolean) {
  store.setContacts(enabled)
}
