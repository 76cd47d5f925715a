/*
 * Builds the app's about and privacy screens with Jetpack Compose. AboutPage shows a header card
 * and a website link. Its entries call the navigation lambdas the caller passes in, and a saveable
 * flag controls a thank-you dialog. PrivacyPage reads a raw text resource once per context, splits
 * it into paragraphs, and renders marked headings larger with heading semantics. Both pages open
 * links through WebsiteLink, which shows a toast when no app can open the link.
 */
package com.calbenor.callblock

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun AboutPage(openPrivacy: () -> Unit, openChangelog: () -> Unit, share: () -> Unit) {
    val c = MaterialTheme.colorScheme
    // rememberSaveable keeps the dialog open across configuration changes such as rotation; false
    // means hidden.
    var rate by rememberSaveable { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PagePadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The card uses the primary container color, so every line inside it uses
        // onPrimaryContainer for contrast.
        Surface(Modifier.fillMaxWidth(), RoundedCornerShape(28.dp), c.primaryContainer) {
            Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Copy("Bloqueador de llamadas", 25f, weight = FontWeight.Bold, color = c.onPrimaryContainer)
                Copy("Creado por $DeveloperName", 15f, weight = FontWeight.SemiBold, color = c.onPrimaryContainer)
                Copy("Versión 0.2.3-beta", 14f, color = c.onPrimaryContainer)
            }
        }
        WebsiteLink(ProductWebsite.removePrefix("https://"), ProductWebsite)
        // Navigation is left to the caller: these entries only invoke the lambdas given to
        // AboutPage.
        SettingsEntry(Symbol.ALLOW, "Aviso de privacidad", "Cómo se usan y se guardan los datos", openPrivacy)
        SettingsEntry(Symbol.HISTORY, "Qué hay de nuevo", "Cambios por versión", openChangelog)
        SectionTitle("Si te gustó la app")
        TextButton(share, Modifier.fillMaxWidth()) { Copy("Compartir app", 15f, color = c.primary) }
        // Tapping only sets rate, which shows the dialog below.
        TextButton({ rate = true }, Modifier.fillMaxWidth()) { Copy("Califícanos", 15f, color = c.primary) }
    }
    // Dismissing outside the dialog and pressing the confirm button both reset rate to false, and
    // these are the only ways the dialog closes.
    if (rate) AlertDialog(
        { rate = false },
        confirmButton = { TextButton({ rate = false }) { Copy("Listo", 14f, color = c.primary) } },
        title = { Copy("¡Gracias!", 20f) },
        text = { Copy("Pronto podrás calificar la app desde la tienda.", 15f) },
    )
}

@Composable
fun PrivacyPage() {
    val c = MaterialTheme.colorScheme
    val context = LocalContext.current
    // Paragraphs are separated by blank lines; "# " and "## " mark headings.
    val notice = remember(context) {
        // Keying remember on context rereads the resource only when the context changes, and use
        // closes the reader even if reading throws. trim keeps the split from producing an empty
        // first or last paragraph.
        context.resources.openRawResource(R.raw.privacy_notice).bufferedReader().use { it.readText().trim().split("\n\n") }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(PagePadding),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        notice.forEach { paragraph ->
            when {
                // The marker is stripped before display, so "## Datos" renders as "Datos" at size
                // 18 with extra top padding.
                paragraph.startsWith("## ") -> Copy(
                    paragraph.removePrefix("## "), 18f, Modifier.padding(top = 8.dp).semantics { heading() }, FontWeight.Bold,
                )
                paragraph.startsWith("# ") -> Copy(
                    paragraph.removePrefix("# "), 25f, Modifier.semantics { heading() }, FontWeight.Bold,
                )
                else -> Copy(paragraph, 15f, color = c.onSurfaceVariant, lineHeight = 22f)
            }
        }
        // The mailto: scheme asks the handler to open an email app addressed to the privacy
        // address.
        WebsiteLink(PrivacyEmail, "mailto:$PrivacyEmail")
        WebsiteLink(ProductWebsite.removePrefix("https://"), ProductWebsite)
    }
}

@Composable
private fun WebsiteLink(label: String, destination: String) {
    val context = LocalContext.current
    val uri = LocalUriHandler.current
    TextButton(
        {
            // openUri throws when no installed app can handle the link, and runCatching turns that
            // failure into a short toast instead of a crash.
            runCatching { uri.openUri(destination) }.onFailure {
                Toast.makeText(
                    context,
                    "No se encontró una aplicación para abrir el enlace.",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        },
        Modifier.fillMaxWidth(),
    ) { Copy(label, 15f, color = MaterialTheme.colorScheme.primary) }
}

/**
 * These private constants are shared by both pages and by the links they build.
 */
private const val DeveloperName = "Example Studio"
private const val PrivacyEmail = "privacy@app-developer.example"
private const val ProductWebsite = "https://app-developer.example/call-block"
