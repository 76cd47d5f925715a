package com.calbenor.callblock

// Pantallas de ajustes, cada una con su título.
enum class SettingsRoute(val title: String) {
    /**
     * Declaration order sets each ordinal and the entries order; titles are literal Spanish text.
     */
    ROOT("Ajustes"), APPEARANCE("Apariencia"),
    FILTERS("Configuración de filtros"), CALLS("Llamadas y avisos"),
    PERMISSIONS("Permisos"), ABOUT("Acerca de"),
    PRIVACY("Aviso de privacidad"), CHANGELOG("Qué hay de nuevo"),
}
