/*
 * Draws the first-run screen, which explains what the app does and offers to turn on call
 * screening when the phone supports it. It then lists the contacts and phone permissions only
 * while they are missing. The user picks a mode, held locally until "Empezar" passes it to finish.
 */
package com.calbenor.callblock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun Welcome(settings: Settings, access: Access, actions: Actions, store: LocalStore, finish: (Mode) -> Unit) {
    val c = MaterialTheme.colorScheme
    // rememberSaveable keeps the chosen mode across configuration changes. It starts null, meaning
    // nothing is chosen yet.
    var mode by rememberSaveable { mutableStateOf<Mode?>(null) }
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        Arrangement.spacedBy(12.dp),
    ) {
        Box(Modifier.size(64.dp).background(c.primaryContainer, RoundedCornerShape(22.dp)), Alignment.Center) {
            Glyph(Symbol.ALLOW, c.onPrimaryContainer, Modifier.size(34.dp))
        }
        Copy("Te damos la bienvenida", 28f, weight = FontWeight.Bold, lineHeight = 34f)
        Copy(
            "Revisamos cada llamada que entra y, según el modo que elijas, la dejamos sonar, la silenciamos o la rechazamos.",
            15.5f, color = c.onSurfaceVariant, lineHeight = 22f,
        )
        Copy(
            "Puedes bloquear números o dejarlos pasar a mano, y ver qué llamadas filtramos.",
            15.5f, color = c.onSurfaceVariant, lineHeight = 22f,
        )
        // The activate button shows only while the role can still be granted. Once held, or when
        // unavailable, it disappears.
        if (access.roleAvailable && !access.role) FullButton("Activar el filtrado", action = actions.requestRole)
        if (!access.roleAvailable) Copy(
            "Tu teléfono no ofrece el filtrado, así que tus llamadas seguirán entrando como siempre.",
            14f, color = c.error,
        )
        // Rows for permissions already granted are filtered out, so with both granted nothing is
        // listed.
        listOf(contactsPermission(access, actions), phonePermission(access, actions))
            .filterNot { it.allowed }
            .forEach { PermissionRow(it) }
        SectionTitle("Elige un modo")
        ModeOptions(mode) { mode = it }
        // The button stays disabled until a mode is chosen. The let passes the chosen mode to
        // finish.
        FullButton("Empezar", enabled = mode != null) { mode?.let(finish) }
    }
}
