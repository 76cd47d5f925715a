/*
 * Four theme options, each carrying its Spanish label text.
 */
package com.calbenor.callblock

enum class ThemeChoice(val label: String) {
  SYSTEM("Sistema"), LIGHT("Claro"), DARK("Oscuro"), OLED("Negro OLED")
}
