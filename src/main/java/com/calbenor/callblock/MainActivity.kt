/*
 * Runs the app's single activity and its top-level Compose screens. MainActivity keeps a snapshot
 * of the call screening role and permission state in Compose state. It rereads that snapshot on
 * create, on resume and after each system dialog returns, and hands it with a bundle of launcher
 * callbacks to either the welcome flow or MainScreen once stored settings have loaded. Mode
 * changes are checked against the held role before they reach the store. MainScreen keeps the tab,
 * settings route and open rule list as saveable state, and derives the header, back handling,
 * bottom padding and bottom bar from them; sharing copies the installed APK to the cache and
 * offers it through a FileProvider URI.
 */
package com.calbenor.callblock

import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.READ_CALL_LOG
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_PHONE_STATE
import android.app.role.RoleManager
import android.content.ClipData
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Held in Compose state so composables that read it recompose when refreshAccess swaps in a
     * new snapshot; until then it holds the Access() defaults.
     */
    private var access by mutableStateOf(Access())
    /**
     * A getter, so the store is fetched from the application on every use rather than kept in a
     * field.
     */
    private val store get() = (application as BlockerApplication).store
    private val roleManager get() = getSystemService(RoleManager::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Runs before setContent so the first composition already sees the real role and
        // permission state.
        refreshAccess()
        setContent { Blocker() }
    }

    override fun onResume() {
        super.onResume()
        // The role and permissions can change while the user is in system settings, so the
        // snapshot is rebuilt each time the activity returns to the foreground.
        refreshAccess()
    }

    private fun refreshAccess() {
        // isRoleHeld is only asked when the role exists on the device. Notifications count as
        // allowed below API 33, where POST_NOTIFICATIONS is not a runtime permission.
        val roleAvailable = roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
        access = Access(
            roleAvailable = roleAvailable,
            role = roleAvailable && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING),
            phone = store.has(READ_PHONE_STATE),
            callLog = store.has(READ_CALL_LOG),
            contacts = store.has(READ_CONTACTS),
            notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || store.has(POST_NOTIFICATIONS),
        )
    }

    @Composable
    private fun Blocker() {
        // A null start value stands for "not loaded yet" and shows the spinner below instead of
        // any screen.
        val settings by store.settings.collectAsStateWithLifecycle(null)
        val scope = rememberCoroutineScope()
        val theme = settings?.theme ?: ThemeChoice.SYSTEM
        val dark = darkTheme(theme)
        // Runs after each successful composition and reapplies transparent system bars, so bar
        // icons follow the chosen theme and not only the system one.
        SideEffect {
            val style = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
            else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
            enableEdgeToEdge(style, style)
        }
        // The result codes are ignored; the role and permissions are read again from the system
        // instead.
        val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { refreshAccess() }
        val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { refreshAccess() }
        // A grant also stores notifications as on, so the toggle that asked for the permission
        // takes effect once the dialog closes.
        val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            refreshAccess()
            if (granted) scope.launch { store.setNotifications(true) }
        }
        // requestRole refreshes first, so no dialog opens when the role is already held or
        // unavailable. For toggleNotifications on API 34 with enabled = true and no permission,
        // the permission dialog opens and the setting is stored only through the grant callback;
        // with enabled = false, it is written directly.
        val actions = Actions(
            requestRole = {
                refreshAccess()
                if (access.roleAvailable && !access.role)
                    roleLauncher.launch(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING))
            },
            requestPhone = { permissionLauncher.launch(READ_PHONE_STATE) },
            requestCallLog = { permissionLauncher.launch(READ_CALL_LOG) },
            requestContacts = { permissionLauncher.launch(READ_CONTACTS) },
            openSystemSettings = {
                startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", packageName, null)))
            },
            toggleNotifications = { enabled ->
                if (enabled && !access.notifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) notificationLauncher.launch(POST_NOTIFICATIONS)
                else scope.launch { store.setNotifications(enabled) }
            },
            share = { scope.launch { shareApk() } },
        )
        // While settings load, the theme gets default Settings() values.
        BlockerTheme(settings ?: Settings(), dark) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
                // A local copy lets the null check smart-cast, which the delegated property
                // cannot.
                val current = settings
                if (current == null) Box(contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                else if (!current.welcomed) {
                    Welcome(current, access, actions, store) { mode ->
                        scope.launch {
                            // The role is checked again when the welcome ends. The chosen mode is
                            // saved only if the role is held; otherwise the mode saved is OFF.
                            val roleHeld = roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
                            store.finishWelcome(if (roleHeld) mode else Mode.OFF)
                        }
                    }
                } else {
                    // The callback returns false when a non-OFF mode is asked for without the
                    // role, so the caller can react. For example, mode = OFF returns true and is
                    // stored without a role check. Any other mode returns true only with the role,
                    // which is checked again inside the coroutine before writing.
                    MainScreen(current, access, actions, store) { mode ->
                        refreshAccess()
                        if (mode != Mode.OFF && !access.role) false
                        else {
                            scope.launch {
                                if (mode == Mode.OFF || roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) store.setMode(mode)
                            }
                            true
                        }
                    }
                }
            }
        }
    }

    // Reuses the cached copy while its size matches the installed APK.
    @Synchronized
    private fun copyShareApk(): File {
        // Synchronized, so two quick share taps cannot copy into the same target at once.
        val dir = File(cacheDir, "share")
        dir.mkdirs()
        val source = File(applicationInfo.sourceDir)
        val target = File(dir, "Bloqueador-de-llamadas-0.2.3-beta.apk")
        // A missing target reports length 0, so the first share always copies.
        if (target.length() != source.length()) source.copyTo(target, overwrite = true)
        return target
    }

    private suspend fun shareApk() {
        runCatching {
            // The copy can be large, so it runs on the IO dispatcher, off the main thread.
            val apk = withContext(Dispatchers.IO) { copyShareApk() }
            // getUriForFile throws if no provider with this authority covers the cache path;
            // runCatching turns that into the toast below.
            val uri = FileProvider.getUriForFile(this, "$packageName.share", apk)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/vnd.android.package-archive"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Setting the URI as clipData as well lets FLAG_GRANT_READ_URI_PERMISSION apply to
                // it, since grant flags do not cover URIs that appear only in extras.
                clipData = ClipData.newRawUri("APK", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(send, "Compartir app"))
        }.onFailure {
            Toast.makeText(this, "No pudimos abrir el menú para compartir. Inténtalo de nuevo.", Toast.LENGTH_LONG).show()
        }
    }
}

// Space pages keep free at their bottom for the navigation bar and system insets.
val PageBottom = staticCompositionLocalOf { 18.dp }

@Composable
internal fun MainScreen(
    settings: Settings,
    access: Access,
    actions: Actions,
    store: LocalStore,
    setMode: (Mode) -> Boolean,
) {
    // Saveable state, so the open tab, settings page and rule list survive activity recreation.
    var tab by rememberSaveable { mutableStateOf(Tab.HOME) }
    var route by rememberSaveable { mutableStateOf<SettingsRoute?>(null) }
    var list by rememberSaveable { mutableStateOf<ManualList?>(null) }
    // Keyed on store, so the history flow is built once rather than on every recomposition; it is
    // empty until the first emission.
    val history by remember(store) { store.calls.history() }.collectAsStateWithLifecycle(emptyList())
    // Sub pages step back to their parent, tabs fall back to home.
    val back: () -> Unit = { when {
        route == SettingsRoute.ROOT -> route = null
        route != null -> route = if (route == SettingsRoute.PRIVACY || route == SettingsRoute.CHANGELOG) SettingsRoute.ABOUT else SettingsRoute.ROOT
        list != null -> list = null
        tab != Tab.HOME -> tab = Tab.HOME
    } }
    // Enabled only when back has something to undo, so on the home tab with nothing open the
    // system back press leaves the activity.
    BackHandler(enabled = route != null || list != null || tab != Tab.HOME, onBack = back)
    val sub = route != null || list != null
    // The bottom bar shows only on top-level tabs, with no settings page or rule list open.
    val bar = route == null && list == null
    val pad = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
        // The settings root shows only a round back button instead of a titled header.
        if (route == SettingsRoute.ROOT) SettingsBack(back)
        else Header(
            route?.title ?: if (tab == Tab.FILTERS) "Filtros" else "Bloqueador de llamadas",
            sub,
        ) { if (sub) back() else route = SettingsRoute.ROOT }
        Box(Modifier.weight(1f)) {
            // The bar floats over the page, so pages on tabs reserve 90dp above the navigation
            // inset; with a 24dp inset that is 114dp, and sub pages get 42dp.
            CompositionLocalProvider(PageBottom provides pad + if (bar) 90.dp else 18.dp) {
                when (route) {
                    SettingsRoute.ROOT -> SettingsMenu { route = it }
                    SettingsRoute.APPEARANCE -> AppearancePage(settings, store)
                    SettingsRoute.FILTERS -> FilterSettingsPage(settings, access, actions, store, setMode)
                    SettingsRoute.CALLS -> CallAlertsPage(settings, access, actions, store)
                    SettingsRoute.PERMISSIONS -> PermissionsPage(access, actions)
                    SettingsRoute.ABOUT -> AboutPage({ route = SettingsRoute.PRIVACY }, { route = SettingsRoute.CHANGELOG }, actions.share)
                    SettingsRoute.PRIVACY -> PrivacyPage()
                    SettingsRoute.CHANGELOG -> ChangelogPage()
                    // An open rule list takes priority over the selected tab.
                    null -> list?.let { open ->
                        RulesPage(open, store, access, actions.requestCallLog)
                    } ?: when (tab) {
                        // The last lambda jumps straight to the permissions settings page.
                        Tab.HOME -> HomePage(settings, history, access, setMode, actions.requestRole) { route = SettingsRoute.PERMISSIONS }
                        Tab.FILTERS -> FiltersPage(settings, access, actions, store) { list = it }
                        Tab.HISTORY -> HistoryPage(history)
                        Tab.STATS -> StatsPage(history)
                    }
                }
            }
            // Aligned to the bottom of the Box, the bar is drawn over the page content instead of
            // taking layout space.
            if (bar) BottomBar(tab, Modifier.align(Alignment.BottomCenter)) { tab = it }
        }
    }
}

/**
 * A 44dp circle behind the back glyph stands in for the header on the settings root.
 */
@Composable
private fun SettingsBack(back: () -> Unit) = IconButton(
    onClick = back,
    modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 7.dp).semantics { contentDescription = "Volver" },
) { Box(Modifier.size(44.dp).background(MaterialTheme.colorScheme.surfaceContainerLow, CircleShape), Alignment.Center) { Glyph(Symbol.BACK, MaterialTheme.colorScheme.onSurface, Modifier.size(20.dp)) } }

/**
 * With back set, the arrow sits on the left; without it, the gear sits on the right. Either button
 * appears only when onClick is given, and the title fills the remaining width.
 */
@Composable
fun Header(title: String, back: Boolean = false, onClick: (() -> Unit)? = null) = Row(
    Modifier.fillMaxWidth().padding(start = if (back) 8.dp else 22.dp, top = 4.dp, end = 16.dp, bottom = 2.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    if (back && onClick != null) IconButton(onClick, Modifier.semantics { contentDescription = "Volver" }) { Glyph(Symbol.BACK, MaterialTheme.colorScheme.onSurface, Modifier.size(22.dp)) }
    Copy(title, 21f, Modifier.weight(1f), FontWeight.SemiBold)
    if (!back && onClick != null) IconButton(onClick, Modifier.semantics { contentDescription = "Ajustes" }) { Box(Modifier.size(36.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape), Alignment.Center) { Glyph(Symbol.GEAR, MaterialTheme.colorScheme.onPrimaryContainer, Modifier.size(20.dp)) } }
}

/**
 * A pill-shaped surface padded above the navigation bar; because the surface already handles the
 * insets, the inner NavigationBar is given none.
 */
@Composable
private fun BottomBar(selected: Tab, modifier: Modifier, select: (Tab) -> Unit) = Surface(
    modifier.navigationBarsPadding().padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
    CircleShape,
    MaterialTheme.colorScheme.surfaceContainerHigh,
    shadowElevation = 10.dp,
) {
    NavigationBar(
        Modifier.heightIn(min = 66.dp).padding(horizontal = 5.dp),
        MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 0.dp,
        windowInsets = WindowInsets(0),
    ) { Tab.entries.forEach { item ->
        val on = selected == item
        // The selected item gets a secondary-container indicator, a matching icon color and a
        // semibold label.
        NavigationBarItem(on, { select(item) }, { Glyph(item.icon, if (on) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant, Modifier.size(20.dp)) },
            label = { Copy(item.label, 11.5f, maxLines = 1, weight = if (on) FontWeight.SemiBold else FontWeight.Medium) },
            colors = NavigationBarItemDefaults.colors(indicatorColor = MaterialTheme.colorScheme.secondaryContainer))
    } }
}
