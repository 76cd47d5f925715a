/*
 * Hands the chosen theme to LocalStore.setTheme, suspending until it returns.
 */
package com.calbenor.callblock

suspend fun applyThemeChoice(store: LocalStore, choice: ThemeChoice) {
  store.setTheme(choice)
}
