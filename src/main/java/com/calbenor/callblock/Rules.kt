/*
 * Compose screens for editing a manual list of phone numbers, which is either blocked or allowed.
 * RulesPage collects the list's rules from the store as lifecycle-aware state. It draws an add
 * form, an empty note or one PhoneRow per rule, and opens edit, delete and import dialogs while
 * their nullable target or flag state is set. Every write runs in the page's or dialog's coroutine
 * scope through the suspend helpers at the end of the file. Those helpers pass error text back
 * through onError callbacks that fill an error state. ImportDialog loads recent calls on the IO
 * dispatcher once access is granted, and a chosen entry only fills the add form: the user still
 * has to press the add button to save it.
 */
package com.calbenor.callblock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Centred placeholder text, used by RulesPage when the current list has no rules.
 */
@Composable
fun EmptyNote(message: String) {
    Text(
        message,
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 22.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Card row for one number, shared by the rule list and the import list. The avatar colours come
 * from kind, and the avatar shows either the label's first letter or a glyph for the kind. The row
 * is clickable only when edit is given, and then actionLabel is announced as its click label. The
 * trailing slot is placed after the text column.
 */
@Composable
fun PhoneRow(
    label: String?,
    number: String,
    kind: RowKind,
    time: Long? = null,
    edit: (() -> Unit)? = null,
    actionLabel: String = "Editar",
    trailing: (@Composable () -> Unit)? = null,
) {
    val scheme = MaterialTheme.colorScheme
    // Each kind maps to a container and content colour pair, for example BLOCKED uses
    // errorContainer behind onErrorContainer.
    val (avatar, onAvatar) = when (kind) {
        RowKind.BLOCKED -> scheme.errorContainer to scheme.onErrorContainer
        RowKind.ALLOWED -> scheme.secondaryContainer to scheme.onSecondaryContainer
        RowKind.NEUTRAL -> scheme.surfaceContainerHigh to scheme.onSurfaceVariant
    }
    // A blank or whitespace-only label counts as no label, so "  " gives null and the number
    // becomes the title, while " ana" gives "ana" and avatar letter "A".
    val shown = label?.trim()?.takeIf(String::isNotBlank)
    Surface(
        shape = RoundedCornerShape(22.dp),
        color = scheme.surfaceContainerLow,
    ) {
        // Without edit the plain Modifier is chained, so the row gets no click handling and no
        // button role.
        Row(
            Modifier
                .fillMaxWidth()
                .then(
                    if (edit == null) Modifier
                    else Modifier.clickable(
                        onClickLabel = actionLabel,
                        role = Role.Button,
                        onClick = edit,
                    )
                )
                .padding(start = 12.dp, top = 12.dp, end = 14.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.size(44.dp).background(avatar, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph fallback is used whenever no usable label exists.
                if (shown == null) {
                    Glyph(
                        when (kind) {
                            RowKind.BLOCKED -> Symbol.BLOCK
                            RowKind.ALLOWED -> Symbol.ALLOW
                            RowKind.NEUTRAL -> Symbol.HISTORY
                        },
                        onAvatar,
                        Modifier.size(20.dp),
                    )
                } else {
                    // shown is non-blank after trimming, so first() always has a character to
                    // take.
                    Copy(
                        shown.first().uppercase(),
                        16f,
                        weight = FontWeight.SemiBold,
                        color = onAvatar,
                    )
                }
            }
            // Weight 1f gives the text column the leftover width, which pushes the trailing
            // content to the end of the row.
            Column(Modifier.weight(1f)) {
                // The number becomes a second line only when a label took the title, so it is
                // never printed twice.
                Copy(shown ?: number, 15.5f, weight = FontWeight.SemiBold, maxLines = 1)
                if (shown != null) Copy(number, 13f, color = scheme.onSurfaceVariant)
                // The time line appears only when a timestamp is passed, and formatTime turns it
                // into text.
                time?.let {
                    Copy(formatTime(it), 12.5f, color = scheme.onSurfaceVariant)
                }
            }
            trailing?.invoke()
        }
    }
}

/**
 * Screen for one manual list, either blocked or allowed depending on list.blocked. It holds an add
 * form, the saved rules, and edit, delete and import dialogs.
 */
@Composable
internal fun RulesPage(
    list: ManualList,
    store: LocalStore,
    access: Access,
    requestCallLog: () -> Unit,
) {
    // Coroutines launched from the buttons belong to this composition and are cancelled when the
    // page leaves it.
    val scope = rememberCoroutineScope()
    // The flow is only rebuilt when the store or the list kind changes.
    val rules by remember(store, list.blocked) { store.calls.rules(list.blocked) }
        .collectAsStateWithLifecycle(emptyList())
    // The form text, the error and the import flag use rememberSaveable and survive activity
    // recreation. The edit and delete targets use plain remember, so an open edit or delete dialog
    // closes after recreation.
    var label by rememberSaveable { mutableStateOf("") }
    var number by rememberSaveable { mutableStateOf("") }
    var error by rememberSaveable { mutableStateOf<String?>(null) }
    var editTarget by remember { mutableStateOf<NumberRule?>(null) }
    var deleteTarget by remember { mutableStateOf<NumberRule?>(null) }
    var showImport by rememberSaveable { mutableStateOf(false) }
    // Disables the add and import buttons while an add is running. Setting it before launch stops
    // a second tap from starting a parallel save.
    var saving by remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PagePadding,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Copy(
                list.title,
                23f,
                Modifier.padding(bottom = 5.dp),
                FontWeight.Bold,
            )
        }
        item {
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = scheme.surfaceContainerLow,
            ) {
                Column(
                    Modifier.fillMaxWidth().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Every keystroke clears the error, so an old message disappears as soon as
                    // the user changes a field.
                    RuleFields(
                        label = label,
                        setLabel = { label = it; error = null },
                        number = number,
                        setNumber = { number = it; error = null },
                    )
                    error?.let { Copy(it, 13.5f, color = scheme.error) }
                    FullButton(
                        if (list.blocked) "Bloquear este número"
                        else "Dejar pasar este número",
                        enabled = !saving,
                        action = {
                            saving = true
                            scope.launch {
                                // On success addRule reports null, which clears any earlier
                                // message. saving is reset after the call returns, whatever the
                                // result.
                                addRule(store, list.blocked, label, number) { error = it }
                                saving = false
                            }
                        },
                    )
                    // Importing from recent calls is offered only on the blocked list.
                    if (list.blocked) {
                        TextButton(
                            onClick = { showImport = true },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !saving,
                        ) {
                            Copy(
                                "Elegir de mis llamadas recientes",
                                14f,
                                color = scheme.primary,
                                weight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
        }
        // rules starts as emptyList until the flow first emits, so this note can show briefly on
        // first load even when saved rules exist.
        if (rules.isEmpty()) {
            item {
                EmptyNote(
                    if (list.blocked) "Todavía no agregas números para bloquear."
                    else "Todavía no agregas números que quieras dejar pasar."
                )
            }
        }
        // LazyColumn requires unique keys, so each rule in the list needs a distinct numberKey.
        items(rules, key = { "manual:${it.numberKey}" }) { rule ->
            PhoneRow(
                label = rule.label,
                number = rule.number,
                kind = if (list.blocked) RowKind.BLOCKED else RowKind.ALLOWED,
                edit = { editTarget = rule },
                trailing = {
                    TextButton(onClick = { deleteTarget = rule }) {
                        Copy("Eliminar", 14f, color = scheme.error)
                    }
                },
            )
        }
    }

    // The edit dialog stays open while editTarget is set, and its close callback clears the
    // target.
    editTarget?.let { rule ->
        EditRuleDialog(rule, store, close = { editTarget = null })
    }
    // The delete question names the label, or the number when the label is blank. A failed delete
    // writes its message into the page's form error, under the add form.
    deleteTarget?.let { rule ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // deleteTarget is cleared only after the delete call returns, so the
                            // dialog stays up until then, whether the delete failed or not.
                            deleteRule(store, rule) { error = it }
                            deleteTarget = null
                        }
                    },
                ) {
                    Copy("Eliminar", 14f, color = scheme.error)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) {
                    Copy("Cancelar", 14f, color = scheme.primary)
                }
            },
            title = { Copy("Quitar número", 18f, weight = FontWeight.SemiBold) },
            text = {
                Copy(
                    "¿Quieres quitar ${rule.label.ifBlank { rule.number }} de la lista?",
                    15f,
                )
            },
        )
    }
    if (showImport) {
        // Choosing an entry copies its number and label into the add form, with a null label
        // becoming "", clears the error and closes the dialog. Nothing is saved until the add
        // button is pressed.
        ImportDialog(
            store = store,
            granted = access.callLog,
            request = requestCallLog,
            close = { showImport = false },
            choose = { entry ->
                number = entry.number
                label = entry.label ?: ""
                error = null
                showImport = false
            },
        )
    }
}

/**
 * Shared by the add form and the edit dialog. The name uses a text keyboard and the number uses a
 * phone keyboard.
 */
@Composable
private fun RuleFields(
    label: String,
    setLabel: (String) -> Unit,
    number: String,
    setNumber: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        RuleField("Nombre (opcional)", label, setLabel, KeyboardType.Text)
        RuleField("Número", number, setNumber, KeyboardType.Phone)
    }
}

/**
 * Labelled single-line field built on BasicTextField. Local focus state thickens the border and
 * switches its colour, and the label is also set as the content description for accessibility. The
 * decoration box keeps the field at least 44dp tall.
 */
@Composable
private fun RuleField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    keyboard: KeyboardType,
) {
    val scheme = MaterialTheme.colorScheme
    // Each field instance keeps its own focus flag.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(14.dp)
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Copy(
            label,
            13f,
            color = scheme.onSurfaceVariant,
            weight = FontWeight.SemiBold,
        )
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth()
                .onFocusChanged { focused = it.isFocused }
                .semantics { contentDescription = label },
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = scheme.onSurface,
                fontSize = 15.sp,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
            singleLine = true,
            cursorBrush = SolidColor(scheme.primary),
            decorationBox = { field ->
                Box(
                    Modifier.fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .background(scheme.surfaceContainerLowest, shape)
                        .border(
                            if (focused) 2.dp else 1.dp,
                            if (focused) scheme.primary else scheme.outlineVariant,
                            shape,
                        )
                        .padding(horizontal = 13.dp, vertical = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) { field() }
            },
        )
    }
}

/**
 * The saveable state is keyed by rule.numberKey, so opening the dialog for a different rule starts
 * again from that rule's values instead of keeping the previous edits. While saving, an outside
 * dismiss is ignored and both buttons are disabled.
 */
@Composable
private fun EditRuleDialog(
    rule: NumberRule,
    store: LocalStore,
    close: () -> Unit,
) {
    var label by rememberSaveable(rule.numberKey) { mutableStateOf(rule.label) }
    var number by rememberSaveable(rule.numberKey) { mutableStateOf(rule.number) }
    var error by rememberSaveable(rule.numberKey) { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    val scheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = { if (!saving) close() },
        confirmButton = {
            TextButton(
                onClick = {
                    saving = true
                    scope.launch {
                        // saveRule closes the dialog only on success. On failure the dialog stays
                        // open and shows the store's message, and saving is then reset so the user
                        // can retry.
                        saveRule(store, rule, label, number, { error = it }, close)
                        saving = false
                    }
                },
                enabled = !saving,
            ) { Copy("Guardar", 14f, color = scheme.primary) }
        },
        dismissButton = {
            TextButton(onClick = close, enabled = !saving) {
                Copy("Cancelar", 14f, color = scheme.primary)
            }
        },
        title = { Copy("Editar número", 18f, weight = FontWeight.SemiBold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                RuleFields(
                    label = label,
                    setLabel = { label = it; error = null },
                    number = number,
                    setNumber = { number = it; error = null },
                )
                error?.let { Copy(it, 13.5f, color = scheme.error) }
            }
        },
    )
}

/**
 * Shows one of five states in order: no access (explain and offer the request button), failed
 * load, loading (recent still null), no calls, or a list of recent calls. Tapping a row passes
 * that entry to choose.
 */
@Composable
private fun ImportDialog(
    store: LocalStore,
    granted: Boolean,
    request: () -> Unit,
    close: () -> Unit,
    choose: (PhoneEntry) -> Unit,
) {
    var recent by remember { mutableStateOf<List<PhoneEntry>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Keyed by granted, so the effect runs again, and the list loads, when access is granted while
    // the dialog is open. Without access recent stays null.
    LaunchedEffect(granted) {
        if (granted) {
            // The call log is read off the main thread; a failure leaves the list empty.
            val result = withContext(Dispatchers.IO) { runCatching { importRecent(store) } }
            // On failure getOrNull leaves recent null, the same as still loading, so failed is
            // what decides between the error text and the spinner.
            recent = result.getOrNull()
            failed = result.isFailure
        }
    }
    val scheme = MaterialTheme.colorScheme
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            TextButton(onClick = close) { Copy("Cerrar", 14f, color = scheme.primary) }
        },
        title = { Copy("Elegir número", 18f) },
        text = {
            if (!granted) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Copy(
                        "Danos acceso a tus llamadas recientes para elegir un número. Si Android no lo permite, puedes escribirlo a mano.",
                        14f,
                    )
                    FullButton("Dar acceso al historial", action = request)
                }
            } else if (failed) {
                Copy(
                    "Android no nos dio acceso a tus llamadas recientes. Puedes escribir el número a mano.",
                    14f,
                )
            } else if (recent == null) {
                // Shown until the load finishes, meaning recent has been set and failed is false.
                CircularProgressIndicator()
            } else if (recent.orEmpty().isEmpty()) {
                Copy("Todavía no hay llamadas recientes.", 14f)
            } else {
                LazyColumn(
                    Modifier.heightIn(max = 350.dp).widthIn(min = 220.dp),
                    contentPadding = PaddingValues(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The rows have no keys, so they are identified by position, and tapping any
                    // row picks that entry.
                    items(recent.orEmpty()) { entry ->
                        PhoneRow(
                            label = entry.label,
                            number = entry.number,
                            kind = RowKind.NEUTRAL,
                            edit = { choose(entry) },
                        )
                    }
                }
            }
        },
    )
}

/** Saves a new rule; the answer goes to onError, null once saved so the form's error clears. */
private suspend fun addRule(store: LocalStore, blocked: Boolean, label: String, number: String, onError: (String?) -> Unit) =
    onError(store.saveRule(null, blocked, label, number))

/** Saves an edit in the rule's own list and closes the dialog only once it is saved. */
private suspend fun saveRule(store: LocalStore, old: NumberRule, label: String, number: String, onError: (String?) -> Unit, close: () -> Unit) {
    // Passing old, where addRule passes null, is the only difference between an edit and an add at
    // this level. The store returns null on success or a message to show.
    val error = store.saveRule(old, old.blocked, label, number)
    if (error == null) close() else onError(error)
}

/**
 * Any exception from the delete is turned into one fixed message. On success onError is not
 * called, so a message already on the page stays visible.
 */
private suspend fun deleteRule(store: LocalStore, rule: NumberRule, onError: (String?) -> Unit) {
    runCatching { store.calls.delete(rule.numberKey, rule.blocked) }
        .onFailure { onError("No pudimos quitar el número. Inténtalo de nuevo.") }
}

/**
 * Reads the recent calls from the store. In this file it is called only inside ImportDialog's IO
 * block.
 */
private fun importRecent(store: LocalStore): List<PhoneEntry> = store.recentPhoneCalls()
