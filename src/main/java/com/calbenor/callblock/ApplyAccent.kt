/*
 * Hands the chosen accent to LocalStore.setAccent, suspending until it returns.
 */
package com.calbenor.callblock

suspend fun applyAccent(store: LocalStore, choice: AccentChoice) {
  store.setAccent(choice)
}
