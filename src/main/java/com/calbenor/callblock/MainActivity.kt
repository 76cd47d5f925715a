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
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    private var access by mutableStateOf(Access())
    private val store get() = (application as BlockerApplication).store
    private val roleManager get() = getSystemService(RoleManager::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        refreshAccess()
        setContent { Blocker() }
    }

    /**
     * Access is rechecked on resume because permissions or the role may change in system settings.
     */
    override fun onResume() {
        super.onResume()
        refreshAccess()
    }

    private fun refreshAccess() {
        val roleAvailable = roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
        access = Access(
            roleAvailable = roleAvailable,
            role = roleAvailable && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING),
            phone = store.has(READ_PHONE_STATE),
            callLog = store.has(READ_CALL_LOG),
            contacts = store.has(READ_CONTACTS),
            notifications = Build.VERSION.SDK_INT < 33 || store.has(POST_NOTIFICATIONS),
        )
    }

    @Composable
    private fun Blocker() {
        val settings by store.settings.collectAsStateWithLifecycle(null)
        val scope = rememberCoroutineScope()
        val theme = settings?.theme ?: ThemeChoice.SYSTEM
        val dark = darkTheme(theme)
        SideEffect {
            val style = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
            else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
            enableEdgeToEdge(style, style)
        }
        val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { refreshAccess() }
        val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { refreshAccess() }
        val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            refreshAccess()
            // Notifications are stored as enabled only after the permission is granted.
            if (granted) scope.launch { store.setNotifications(true) }
        }
        // requestRole refreshes access before launching so a role that is already held is not
        // requested again. setNotifications asks for POST_NOTIFICATIONS only when enabling on API
        // 33+ without the grant. Every other change is stored directly.
        val actions = Actions(
            requestRole = {
                refreshAccess()
                if (access.roleAvailable && !access.role)
                    roleLauncher.launch(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING))
            },
            requestPhone = { permissionLauncher.launch(READ_PHONE_STATE) },
            requestCallLog = { permissionLauncher.launch(READ_CALL_LOG) },
            requestContacts = { permissionLauncher.launch(READ_CONTACTS) },
            openSettings = {
                startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", packageName, null)))
            },
            setNotifications = { enabled ->
                if (enabled && !access.notifications && Build.VERSION.SDK_INT >= 33) notificationLauncher.launch(POST_NOTIFICATIONS)
                else scope.launch { store.setNotifications(enabled) }
            },
            shareApp = { scope.launch { shareApk() } },
        )
        BlockerTheme(settings ?: Settings(), dark) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
                val current = settings
                // Settings are null until the store first emits, so a spinner is shown meanwhile.
                if (current == null) Box(contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                else if (!current.welcomed) {
                    Welcome(current, access, actions, store) { mode ->
                        scope.launch {
                            // The role is re-read here instead of trusting the access snapshot, so
                            // finishing the welcome without the screening role always stores
                            // Mode.OFF.
                            val roled = roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
                            store.finishWelcome(if (roled) mode else Mode.OFF)
                        }
                    }
                } else {
                    MainScreen(current, access, actions, store) { mode ->
                        refreshAccess()
                        // Returning false rejects the mode change. Access is refreshed first so a
                        // role granted in system settings is seen. Mode.OFF never needs the role.
                        if (mode != Mode.OFF && !access.role) false
                        else {
                            scope.launch {
                                // The role is checked again when the coroutine runs, so a non-OFF
                                // mode is stored only while the role is still held.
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
        val dir = File(cacheDir, "share")
        dir.mkdirs()
        val source = File(applicationInfo.sourceDir)
        val target = File(dir, "Bloqueador-de-llamadas-0.2.3-beta.apk")
        // A missing target has length 0, so the first share always copies. The copy is
        // synchronized so overlapping shares don't write the same file at once.
        if (target.length() != source.length()) source.copyTo(target, overwrite = true)
        return target
    }

    private suspend fun shareApk() {
        // Any failure in copying, building the URI or starting the chooser shows the toast.
        runCatching {
            val apk = withContext(Dispatchers.IO) { copyShareApk() }
            // The authority must match a FileProvider declared for this package.
            val uri = FileProvider.getUriForFile(this, "$packageName.share", apk)
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/vnd.android.package-archive"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The clip data carries the URI so FLAG_GRANT_READ_URI_PERMISSION reaches the
                // chosen app. The grant covers data and clip data URIs, not the stream extra
                // alone.
                clipData = ClipData.newRawUri("APK", uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(send, "Compartir app"))
        }.onFailure {
            Toast.makeText(this, "No pudimos abrir el menú para compartir. Inténtalo de nuevo.", Toast.LENGTH_LONG).show()
        }
    }
}
