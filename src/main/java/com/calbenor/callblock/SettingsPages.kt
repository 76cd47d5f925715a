/*
 * Builds the settings screens in Compose: a menu of entries, plus pages for appearance, filters,
 * call alerts, permissions and the changelog. Each page draws from the Settings and Access values
 * passed in. Store changes are written with apply* calls launched on a scope tied to the
 * composition, while system requests go through Actions callbacks. Because selections and switches
 * read those passed-in values, a tap shows up only after the caller supplies updated Settings.
 * SettingsEntry, SwitchRow and PermissionRow are the shared rows, and phonePermission and
 * contactsPermission also feed the welcome screen.
 */
package com.calbenor.callblock

import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch

/**
 * Shows one entry per ManualList with a live count of its rules, then the same extra filter
 * switches as FilterSettingsPage.
 */
@Composable
internal fun FiltersPage(settings: Settings, access: Access, actions: Actions, store: LocalStore, open: (ManualList) -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PagePadding),
        Arrangement.spacedBy(10.dp),
    ) {
        // remember is keyed on store and list, so the Flow is not rebuilt on each recomposition.
        // Until the first query result arrives, the initial emptyList shows the zero-count text.
        ManualList.entries.forEach { list ->
            val rules by remember(store, list) { store.calls.rules(list.blocked) }.collectAsStateWithLifecycle(emptyList())
            // The detail text follows the count: 0 shows the empty message, 1 the singular form,
            // and for example 3 gives "3 números".
            SettingsEntry(
                if (list.blocked) Symbol.BLOCK else Symbol.ALLOW,
                list.title,
                when (rules.size) {
                    0 -> "Todavía no hay números"
                    1 -> "1 número"
                    else -> "${rules.size} números"
                },
            ) { open(list) }
        }
        SectionTitle("Más filtros")
        // The same switch block used by the filter settings page, so both screens write the same
        // settings.
        FilterSwitches(settings, access, actions, store)
    }
}

@Composable
fun SettingsMenu(open: (SettingsRoute) -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PagePadding),
        Arrangement.spacedBy(10.dp),
    ) {
        // The heading semantics let accessibility services announce the title as a heading.
        Copy(
            SettingsRoute.ROOT.title, 28f,
            Modifier.padding(start = 2.dp, bottom = 6.dp).semantics { heading() }, FontWeight.Bold,
        )
        // Each entry opens its own route through open. The detail strings are fixed text only.
        SettingsEntry(Symbol.PALETTE, SettingsRoute.APPEARANCE.title, "Tema, colores del sistema y acento") { open(SettingsRoute.APPEARANCE) }
        SettingsEntry(Symbol.FILTER, SettingsRoute.FILTERS.title, "Modo de bloqueo, contactos y llamadas internacionales") { open(SettingsRoute.FILTERS) }
        SettingsEntry(Symbol.MESSAGE, SettingsRoute.CALLS.title, "Avisos y sonido de las llamadas filtradas") { open(SettingsRoute.CALLS) }
        SettingsEntry(Symbol.PHONE, SettingsRoute.PERMISSIONS.title, "Lo que la app necesita para filtrar") { open(SettingsRoute.PERMISSIONS) }
        SettingsEntry(Symbol.INFO, SettingsRoute.ABOUT.title, "Versión, privacidad y novedades") { open(SettingsRoute.ABOUT) }
    }
}

/**
 * A menu row: icon tile, then title and detail, then a forward arrow. The whole row is the click
 * target and is announced as a button.
 */
@Composable
fun SettingsEntry(symbol: Symbol, title: String, detail: String, onClick: () -> Unit) {
    val c = MaterialTheme.colorScheme
    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(24.dp), c.surfaceContainerLow) {
        Row(
            Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(horizontal = 14.dp, vertical = 14.dp),
            Arrangement.spacedBy(14.dp),
            Alignment.CenterVertically,
        ) {
            Box(Modifier.size(44.dp).background(c.secondaryContainer, RoundedCornerShape(15.dp)), Alignment.Center) {
                Glyph(symbol, c.onSecondaryContainer, Modifier.size(22.dp))
            }
            // weight(1f) gives the text all leftover width, which keeps the arrow at the trailing
            // edge.
            Column(Modifier.weight(1f), Arrangement.spacedBy(2.dp)) {
                Copy(title, 16f, weight = FontWeight.SemiBold)
                Copy(detail, 13.5f, color = c.onSurfaceVariant)
            }
            Glyph(Symbol.FORWARD, c.onSurfaceVariant, Modifier.size(18.dp))
        }
    }
}

@Composable
fun AppearancePage(settings: Settings, store: LocalStore) {
    val c = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    // Picks which variant of each accent swatch to draw, light or dark.
    val dark = darkTheme(settings.theme)
    // Same rule as BlockerTheme: below Android 12 the accent applies even with dynamicColor set.
    val dynamic = settings.dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PagePadding)) {
        SectionTitle("Tema")
        Column(Modifier.selectableGroup(), Arrangement.spacedBy(10.dp)) {
            // The when in ThemeChoice.symbol lists four entries, so chunked(2) lays them out as
            // two rows of two.
            ThemeChoice.entries.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    pair.forEach { choice ->
                        val on = settings.theme == choice
                        // The selected theme gets the secondaryContainer fill and a 2dp primary
                        // border. The others get neither.
                        Surface(
                            Modifier.weight(1f),
                            RoundedCornerShape(22.dp),
                            if (on) c.secondaryContainer else c.surfaceContainerLow,
                            border = if (on) BorderStroke(2.dp, c.primary) else null,
                        ) {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .selectable(on, role = Role.RadioButton) { scope.launch { applyThemeChoice(store, choice) } }
                                    .padding(16.dp),
                                Arrangement.spacedBy(8.dp),
                            ) {
                                Glyph(choice.symbol, if (on) c.onSecondaryContainer else c.onSurfaceVariant, Modifier.size(24.dp))
                                Copy(choice.label, 15f, weight = FontWeight.SemiBold, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
        // The switch appears only from Android 12, the same level the dynamic check above
        // requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Spacer(Modifier.height(10.dp))
            SwitchRow("Colores del sistema", "Usa los colores de tu fondo de pantalla.", settings.dynamicColor) {
                scope.launch { applyDynamic(store, it) }
            }
        }
        SectionTitle("Color de acento")
        Surface(shape = RoundedCornerShape(24.dp), color = c.surfaceContainerLow) {
            Column(Modifier.fillMaxWidth().selectableGroup().padding(vertical = 10.dp), Arrangement.spacedBy(6.dp)) {
                // chunked(3) may leave a short last row, where weight(1f) widens its cells. For
                // example, seven accents would give rows of 3, 3 and 1.
                AccentChoice.entries.chunked(3).forEach { row ->
                    Row {
                        row.forEach { accent ->
                            val on = !dynamic && settings.accent == accent
                            // While system colors are in use, no accent shows as selected, even if
                            // settings.accent holds one.
                            Column(
                                Modifier
                                    .weight(1f)
                                    .selectable(on, role = Role.RadioButton) { scope.launch { applyAccent(store, accent) } }
                                    .padding(vertical = 8.dp),
                                Arrangement.spacedBy(6.dp),
                                Alignment.CenterHorizontally,
                            ) {
                                // The border is applied before the padding, so the ring sits on
                                // the outer 48dp edge and the color dot is inset 6dp inside it.
                                Box(
                                    Modifier
                                        .size(48.dp)
                                        .then(if (on) Modifier.border(3.dp, c.onSurface, CircleShape) else Modifier)
                                        .padding(6.dp)
                                        .background(Color(if (dark) accent.dark else accent.light), CircleShape),
                                )
                                Copy(accent.label, 13f, weight = if (on) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
        // Explains why no accent is marked. Per this text, choosing an accent turns system colors
        // off.
        if (dynamic) Copy(
            "Ahora se usan los colores del sistema. Si eliges un color, se desactivan.",
            13f, Modifier.padding(start = 2.dp, top = 10.dp), color = c.onSurfaceVariant,
        )
    }
}

@Composable
fun FilterSettingsPage(settings: Settings, access: Access, actions: Actions, store: LocalStore, setMode: (Mode) -> Boolean) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PagePadding)) {
        SectionTitle("Modo de bloqueo")
        // The mode choices receive setMode and the role request, so a mode needing the role can
        // ask for it.
        ScreeningModes(settings.mode, access, setMode, actions.requestRole)
        SectionTitle("Más filtros")
        FilterSwitches(settings, access, actions, store)
    }
}

/** Shared by the Filters tab and the filter settings page. */
@Composable
private fun FilterSwitches(settings: Settings, access: Access, actions: Actions, store: LocalStore) {
    // Coroutines launched here are cancelled when this block leaves the composition.
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SwitchRow(
            "Dejar pasar a tus contactos",
            "En Bloqueo total, las llamadas de tu agenda también entran.",
            settings.allowContacts,
        ) {
            // Turning the switch on without contacts access starts the permission request. The
            // setting is still saved right away, without waiting for the answer.
            if (it && !access.contacts) actions.requestContacts()
            scope.launch { applyContacts(store, it) }
        }
        SwitchRow(
            "Bloquear llamadas internacionales",
            "Rechaza las llamadas de otros países, salvo las de números que dejaste pasar.",
            settings.blockInternational,
        ) { scope.launch { applyInternational(store, it) } }
    }
}

@Composable
fun CallAlertsPage(settings: Settings, access: Access, actions: Actions, store: LocalStore) {
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PagePadding),
        Arrangement.spacedBy(10.dp),
    ) {
        // Shown off while Android withholds the permission, since no notice could appear.
        SwitchRow(
            "Avisos de llamadas filtradas",
            "Te avisamos cuando bloqueamos o silenciamos una llamada.",
            settings.notifications && access.notifications,
        ) { actions.toggleNotifications(it) }
        // Writes straight to the store. The notifications switch above uses
        // actions.toggleNotifications instead.
        SwitchRow("Sonido al bloquear", "El aviso de una llamada bloqueada suena.", settings.sound) {
            scope.launch { applySound(store, it) }
        }
    }
}

@Composable
fun PermissionsPage(access: Access, actions: Actions) {
    // Five permission rows in a fixed order. Each open action is null once its access is held,
    // which hides the button and shows the allowed state.
    val list = listOf(
        PermissionInfo(
            Symbol.ALLOW,
            "Filtrado de llamadas",
            if (access.roleAvailable) "Nos deja revisar cada llamada que entra para silenciarla o rechazarla."
            else "Tu teléfono no ofrece el filtrado de llamadas.",
            access.role,
            "Activar",
            actions.requestRole.takeIf { access.roleAvailable && !access.role },
        ),
        phonePermission(access, actions),
        PermissionInfo(
            Symbol.HISTORY,
            "Llamadas recientes",
            "Para elegir números de tus llamadas recientes.",
            access.callLog,
            "Permitir",
            actions.requestCallLog.takeUnless { access.callLog },
        ),
        contactsPermission(access, actions),
        PermissionInfo(
            Symbol.BELL,
            "Notificaciones",
            "Para avisarte cuando filtramos una llamada.",
            access.notifications,
            "Activar",
            if (access.notifications) null else ({ actions.toggleNotifications(true) }),
        ),
    )
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PagePadding),
        Arrangement.spacedBy(10.dp),
    ) {
        list.forEach { PermissionRow(it) }
        Spacer(Modifier.height(6.dp))
        // Stays available whatever the rows show, for access the in-app requests cannot grant.
        FullButton("Abrir ajustes del sistema", action = actions.openSystemSettings)
    }
}

/**
 * Shared with the welcome screen. takeUnless gives null once the phone access is held, so no
 * button is drawn.
 */
internal fun phonePermission(access: Access, actions: Actions) = PermissionInfo(
    Symbol.PHONE,
    "Estado del teléfono",
    "Para reconocer los números de emergencia de tu SIM y no bloquearlos.",
    access.phone,
    "Permitir",
    actions.requestPhone.takeUnless { access.phone },
)

/**
 * Also shared with the welcome screen, which lists it only while contacts access is missing.
 */
internal fun contactsPermission(access: Access, actions: Actions) = PermissionInfo(
    Symbol.CONTACTS,
    "Contactos",
    "Para reconocer a tus contactos y dejarlos pasar.",
    access.contacts,
    "Permitir",
    actions.requestContacts.takeUnless { access.contacts },
)

/** One permission: icon, what it is for, its state and, while missing, a button to grant it. */
@Composable
internal fun PermissionRow(info: PermissionInfo) {
    // Missing access uses the error container colors for the icon tile and error color for the
    // status text, while granted access uses the secondary and primary colors.
    val c = MaterialTheme.colorScheme
    Surface(shape = RoundedCornerShape(22.dp), color = c.surfaceContainerLow) {
        Row(
            Modifier.fillMaxWidth().padding(start = 14.dp, top = 14.dp, end = 8.dp, bottom = 14.dp),
            Arrangement.spacedBy(12.dp),
            Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(42.dp).background(if (info.allowed) c.secondaryContainer else c.errorContainer, RoundedCornerShape(14.dp)),
                Alignment.Center,
            ) { Glyph(info.icon, if (info.allowed) c.onSecondaryContainer else c.onErrorContainer, Modifier.size(22.dp)) }
            Column(Modifier.weight(1f), Arrangement.spacedBy(2.dp)) {
                Copy(info.title, 15.5f, weight = FontWeight.SemiBold)
                Copy(info.detail, 13f, color = c.onSurfaceVariant, lineHeight = 18f)
                Copy(
                    when {
                        info.allowed -> "Permitido"
                        // Only the role can be missing with nothing to open: the phone lacks it.
                        info.open == null -> "No disponible"
                        else -> "Falta"
                    },
                    12.5f, weight = FontWeight.SemiBold, color = if (info.allowed) c.primary else c.error,
                )
            }
            // The button exists only while there is an action to run.
            info.open?.let { TextButton(it) { Copy(info.button, 14f, weight = FontWeight.SemiBold, color = c.primary) } }
        }
    }
}

/**
 * Static list of the features in this version. Nothing here reads settings.
 */
@Composable
fun ChangelogPage() {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PagePadding),
        Arrangement.spacedBy(10.dp),
    ) {
        Copy("Versión 0.2.3-beta", 23f, Modifier.semantics { heading() }, FontWeight.Bold)
        // Each line is prefixed with a bullet and two spaces.
        listOf(
            "Tres modos: Desactivado, Silenciado y Bloqueo total.",
            "Listas de números bloqueados y permitidos, con la opción de elegirlos de tus llamadas recientes.",
            "Historial de llamadas filtradas y datos de la semana.",
            "Opción para dejar pasar a tus contactos y para bloquear llamadas internacionales.",
            "Avisos de llamadas filtradas, con o sin sonido.",
            "Tema claro, oscuro o negro OLED, colores del sistema y color de acento.",
        ).forEach { Copy("•  $it", 15f, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 22f) }
    }
}

/** The whole row toggles, so its title is the click target; the Switch only mirrors the state. */
@Composable
private fun SwitchRow(title: String, detail: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable passes the inverted state to onChange, so tapping a row that shows true calls
    // onChange(false).
    Surface(shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
        Row(
            Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(horizontal = 16.dp, vertical = 14.dp),
            Arrangement.spacedBy(12.dp),
            Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f), Arrangement.spacedBy(2.dp)) {
                Copy(title, 15.5f, weight = FontWeight.SemiBold)
                Copy(detail, 13f, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 18f)
            }
            // A null onCheckedChange keeps the Switch from taking clicks or focus apart from the
            // row.
            Switch(checked, onCheckedChange = null)
        }
    }
}

/**
 * The when has no else, so a new ThemeChoice entry fails to compile until it gets a symbol here.
 */
private val ThemeChoice.symbol: Symbol
    get() = when (this) {
        ThemeChoice.SYSTEM -> Symbol.SYSTEM
        ThemeChoice.LIGHT -> Symbol.SUN
        ThemeChoice.DARK -> Symbol.MOON
        ThemeChoice.OLED -> Symbol.OLED
    }
