/*
 * Passes the dynamic toggle to LocalStore.setDynamic, suspending until it returns.
 */
package com.calbenor.callblock

suspend fun applyDynamic(store: LocalStore, enabled: Boolean) {
  store.setDynamic(enabled)
}
