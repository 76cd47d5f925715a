/*
 * Compose pages for call screening: a home page with the screening status, mode picker and today's
 * counts, a history list, and a statistics page. Every page works from the same list of call
 * events and derives its figures while composing, by turning each event's epoch-millisecond time
 * into a local date and comparing it with a live today that rolls over at midnight. Mode changes
 * go through a caller-supplied setter that returns false when the change fails, and the picker
 * turns that into a dialog that offers to activate filtering. Without the screening role, the mode
 * is shown as OFF everywhere, whatever the stored setting.
 */
package com.calbenor.callblock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.TextStyle
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * The getter is composable because the bottom padding reads PageBottom.current, which can only be
 * read during composition.
 */
val PagePadding @Composable get() = PaddingValues(start = 18.dp, end = 18.dp, top = 8.dp, bottom = PageBottom.current)

@Composable
fun HomePage(settings: Settings, history: List<CallEvent>, access: Access, setMode: (Mode) -> Boolean, activate: () -> Unit, setup: () -> Unit) {
    val today = today()
    // Keyed on both the history list and today, so the filter runs again when a new list arrives
    // or the date rolls over at midnight.
    val todaysCalls = remember(history, today) { history.filter { it.time.toDate() == today } }
    // Without the role the stored mode has no effect, so the card and picker show OFF rather than
    // a mode that can't act.
    val mode = if (access.role) settings.mode else Mode.OFF
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(PagePadding)
    ) {
        if (access.role) {
            StatusCard(mode)
        } else {
            MaterialTheme.colorScheme.run {
                Surface(shape = RoundedCornerShape(28.dp), color = errorContainer) {
                    Column(Modifier.fillMaxWidth().padding(22.dp), Arrangement.spacedBy(9.dp)) {
                        Glyph(Symbol.POWER, onErrorContainer, Modifier.size(28.dp))
                        Copy("El filtrado está apagado", 25f, weight = FontWeight.Bold, color = onErrorContainer)
                        Copy(
                            if (access.roleAvailable) "Ahora mismo todas tus llamadas entran como siempre. Activa el filtrado antes de elegir un modo."
                            else "Tu teléfono no ofrece el filtrado. Todas tus llamadas entran como siempre.",
                            15f,
                            color = onErrorContainer
                        )
                        // The activation button appears only when the phone offers the role;
                        // otherwise the card just explains that calls come in as usual.
                        if (access.roleAvailable) FullButton("Activar el filtrado", action = activate)
                    }
                }
            }
        }
        SectionTitle("Modo de bloqueo")
        ScreeningModes(mode, access, setMode, activate)

        SectionTitle("Hoy")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Every call from today falls into exactly one card: blocked calls here, all others
            // counted as silenced, so the two numbers add up to today's calls.
            CountCard(todaysCalls.count { it.blocked }, "llamadas bloqueadas", Modifier.weight(1f), false)
            CountCard(todaysCalls.count { !it.blocked }, "llamadas silenciadas", Modifier.weight(1f), false)
        }

        // This hint appears only when filtering is active but contact access is missing; the
        // button hands off to the caller's setup flow.
        if (access.role && !access.contacts) {
            Spacer(Modifier.height(12.dp))
            Surface(shape = RoundedCornerShape(22.dp), color = MaterialTheme.colorScheme.surfaceContainerLow) {
                Column(Modifier.fillMaxWidth().padding(14.dp)) {
                    Copy(
                        "Sin acceso a tu agenda, puede que Android deje pasar a tus contactos sin avisarnos.",
                        13.5f,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    TextButton(setup) { Copy("Arreglarlo", 14f) }
                }
            }
        }
    }
}

/** Mode picker; shows a dialog when a mode can't be chosen because filtering isn't active. */
@Composable
fun ScreeningModes(mode: Mode, access: Access, select: (Mode) -> Boolean, activate: () -> Unit) {
    // Saveable, so an open dialog survives rotation and other configuration changes.
    var missingRole by rememberSaveable { mutableStateOf(false) }
    // The setter's false result is the only trigger for the dialog; a successful selection leaves
    // the flag untouched.
    ModeOptions(if (access.role) mode else Mode.OFF) { selected -> if (!select(selected)) missingRole = true }

    // The dialog needs both the flag and a missing role, so it is hidden whenever the role is
    // held.
    if (missingRole && !access.role) AlertDialog(
        onDismissRequest = { missingRole = false },
        confirmButton = {
            TextButton({
                // The flag is cleared before activation starts; when the role isn't offered, the
                // same button only closes the dialog.
                missingRole = false
                if (access.roleAvailable) activate()
            }) {
                val color = MaterialTheme.colorScheme.primary
                Copy(if (access.roleAvailable) "Activar el filtrado" else "Entendido", 14f, color = color)
            }
        },
        dismissButton = { if (access.roleAvailable) TextButton({ missingRole = false }) { Copy("Cancelar", 14f) } },
        title = { Copy("Falta el filtrado", 18f) },
        text = {
            Copy(
                if (access.roleAvailable) "Este modo no va a funcionar hasta que Android nos dé acceso al filtrado."
                else "Tu teléfono no ofrece el filtrado, así que este modo no puede activarse.",
                15f
            )
        }
    )
}

@Composable
private fun StatusCard(mode: Mode) {
    MaterialTheme.colorScheme.run {
        // The when has no else, so a new Mode value needs its own colour pair here before this
        // compiles.
        val (container, foreground) = when (mode) {
            Mode.OFF -> surfaceContainerHigh to onSurface
            Mode.SILENT -> tertiaryContainer to onTertiaryContainer
            Mode.TOTAL -> primaryContainer to onPrimaryContainer
        }
        Surface(shape = RoundedCornerShape(28.dp), color = container) {
            Column(Modifier.fillMaxWidth().padding(22.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text("TU MODO", color = foreground.copy(0.75f), fontWeight = FontWeight.SemiBold, letterSpacing = 1.sp, style = MaterialTheme.typography.labelMedium)
                        Spacer(Modifier.height(6.dp))
                        Copy(mode.title, 27f, weight = FontWeight.Bold, color = foreground, lineHeight = 31f)
                    }
                    Box(
                        Modifier.size(52.dp).background(Color(0x297F7F7F), RoundedCornerShape(18.dp)),
                        contentAlignment = Alignment.Center
                    ) { Glyph(mode.symbol, foreground, Modifier.size(28.dp)) }
                }
                Spacer(Modifier.height(6.dp))
                Copy(mode.summary, 14.5f, color = foreground.copy(0.88f), lineHeight = 22f)
            }
        }
    }
}

@Composable
private fun CountCard(count: Int, title: String, modifier: Modifier, centered: Boolean) {
    // The centred variant, with smaller corners, padding and text, fits three cards in a row on
    // the stats page; the home page uses the wider variant in pairs.
    Surface(modifier, if (centered) RoundedCornerShape(22.dp) else RoundedCornerShape(24.dp), MaterialTheme.colorScheme.surfaceContainerLow) {
        Column(
            modifier = Modifier.padding(horizontal = if (centered) 8.dp else 18.dp, vertical = 15.dp),
            horizontalAlignment = if (centered) Alignment.CenterHorizontally else Alignment.Start
        ) {
            Copy(count.toString(), if (centered) 25f else 30f, weight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Copy(title, if (centered) 12f else 13f, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
fun HistoryPage(history: List<CallEvent>) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PagePadding,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (history.isEmpty()) item {
            EmptyNote("Todavía no ha entrado ninguna llamada.")
        }
        // Rows are keyed by event id, so each id must be unique; LazyColumn rejects duplicate
        // keys.
        items(history, key = { it.id }) { HistoryItem(it) }
    }
}

@Composable
fun StatsPage(history: List<CallEvent>) {
    val today = today()
    // previousOrSame returns today itself on a Monday; on a Wednesday it goes back two days to
    // Monday.
    val weekStart = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    val monthStart = today.withDayOfMonth(1)
    // Each event's local date is worked out once here and reused by every count below.
    val dates = remember(history, today) { history.map { it to it.time.toDate() } }
    val blockedDates = dates.filter { it.first.blocked }
    // The week totals span Monday through today, while the chart shows a rolling seven days; on a
    // Tuesday these totals cover two days, so they can differ from the sum of the bars.
    val blockedWeek = blockedDates.count { it.second in weekStart..today }
    val silencedWeek = dates.count { !it.first.blocked && it.second in weekStart..today }
    // Always seven entries, oldest first and today last, so the chart never gets an empty list.
    val week = (6L downTo 0L).map { daysAgo ->
        val date = today.minusDays(daysAgo)
        date to blockedDates.count { it.second == date }
    }
    // groupBy keeps keys in order of first appearance and the sort is stable, so numbers with
    // equal counts stay in history order; only the top 10 are kept.
    val top = blockedDates.groupBy { it.first.numberKey }.values.sortedByDescending { it.size }.take(10)

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PagePadding) {
        // One item holds the summary cards, chart and section titles; the leader rows follow as
        // their own keyed items.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CountCard(blockedDates.count { it.second == today }, "Hoy", Modifier.weight(1f), centered = true)
                CountCard(blockedWeek, "Esta semana", Modifier.weight(1f), centered = true)
                CountCard(blockedDates.count { it.second in monthStart..today }, "Este mes", Modifier.weight(1f), centered = true)
            }
            SectionTitle("Últimos 7 días")
            WeekChart(week, blockedWeek, silencedWeek)
            SectionTitle("Los que más insisten")
            if (top.isEmpty()) EmptyNote("Aún no hemos bloqueado ninguna llamada.")
        }
        // groupBy keys are distinct and every group has at least one event, so each first event's
        // numberKey is a unique key.
        items(top, key = { it.first().first.numberKey }) { Leader(it) }
    }
}

@Composable
private fun WeekChart(days: List<Pair<LocalDate, Int>>, blocked: Int, silenced: Int) {
    val colors = MaterialTheme.colorScheme
    // days always has seven entries here, so maxOf never throws on an empty list.
    val max = days.maxOf { it.second }
    val spanish = Locale.forLanguageTag("es")
    Surface(shape = RoundedCornerShape(24.dp), color = colors.surfaceContainerLow) {
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 12.dp)) {
            Copy("Lo que bloqueamos cada día", 15f, weight = FontWeight.SemiBold)
            Copy(
                "Esta semana · $blocked bloqueadas y $silenced en silencio",
                12.5f,
                color = colors.onSurfaceVariant
            )
            Spacer(Modifier.height(12.dp))

            Row(Modifier.fillMaxWidth().heightIn(min = 120.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                // Each label is the short Spanish day name with any trailing period removed and
                // its first letter capitalised.
                days.forEach { (date, count) ->
                    val label = date.dayOfWeek.getDisplayName(TextStyle.SHORT, spanish)
                        .removeSuffix(".")
                        .replaceFirstChar { it.titlecase(spanish) }
                    val fullName = date.dayOfWeek.getDisplayName(TextStyle.FULL, spanish)
                    // Bars are 5dp plus up to 75dp in proportion to the busiest day: with max 8, a
                    // count of 2 gives 5 + 75 × 2 / 8 = 23.75dp and a count of 8 gives 80dp. When
                    // max is 0 every bar stays 5dp, which avoids dividing by zero.
                    val barHeight = if (max == 0) 5.dp else (5 + 75f * count / max).dp
                    // Merging descendants lets a screen reader announce the full day name and
                    // count once, instead of the number, bar and short label separately.
                    Column(
                        Modifier.weight(1f).semantics(mergeDescendants = true) { contentDescription = "$fullName, $count llamadas bloqueadas" },
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Copy(count.toString(), 12f, weight = FontWeight.Bold)
                        Box(
                            Modifier.widthIn(max = 34.dp).fillMaxWidth().height(barHeight)
                                .background(
                                    when {
                                        // Zero is checked first, so a week with no blocks shows
                                        // only neutral bars; after that, every day that ties for
                                        // the maximum is highlighted.
                                        count == 0 -> colors.surfaceContainerHigh
                                        count == max -> colors.error
                                        else -> colors.primary
                                    },
                                    RoundedCornerShape(10.dp, 10.dp, 4.dp, 4.dp)
                                )
                        )
                        Copy(label, 11f, color = colors.onSurfaceVariant, maxLines = 1, weight = FontWeight.Medium)
                    }
                }
            }

        }
    }
}

/** Today's date, rechecked at least once a minute so it rolls over at local midnight. */
@Composable
private fun today(): LocalDate = produceState(LocalDate.now()) {
    // The loop waits until the next local midnight but never more than a minute, so clock or
    // time-zone changes show up within 60 seconds. At 23:59:30 it waits 30000 ms; at 10:00 the cap
    // gives 60000 ms.
    while (true) {
        val now = ZonedDateTime.now()
        value = now.toLocalDate()
        // Coercing to at least 1 ms keeps a zero or negative gap, such as right at midnight, from
        // turning into a busy loop.
        delay((value.plusDays(1).atStartOfDay(now.zone).toInstant().toEpochMilli() - now.toInstant().toEpochMilli()).coerceIn(1, 60_000))
    }
}.value

/**
 * Uses the system default zone, the same zone ZonedDateTime.now() gives today(), so event dates
 * and today are compared in one zone.
 */
private fun Long.toDate(): LocalDate = Instant.ofEpochMilli(this).atZone(ZoneId.systemDefault()).toLocalDate()

/** Medium date and short time, always formatted in Spanish. */
fun formatTime(timestamp: Long): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(Locale.forLanguageTag("es"))
        .format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()))

/**
 * Any call that wasn't blocked is labelled as silenced, the same split the home page counts use.
 */
@Composable
private fun HistoryItem(event: CallEvent) = PhoneRow(
    label = event.label,
    number = event.number,
    kind = if (event.blocked) RowKind.BLOCKED else RowKind.NEUTRAL,
    time = event.time,
    trailing = {
        Copy(
            if (event.blocked) "Bloqueada" else "Silenciada", 12.5f,
            weight = FontWeight.SemiBold,
            color = if (event.blocked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    },
)

/** One number among the most insistent, with how many of its calls were blocked. */
@Composable
private fun Leader(group: List<Pair<CallEvent, LocalDate>>) = Box(Modifier.padding(bottom = 8.dp)) {
    // The first event of the group supplies the label and number; the group's size is the number
    // of blocked calls from that number.
    val event = group.first().first
    PhoneRow(
        label = event.label,
        number = event.number,
        kind = RowKind.BLOCKED,
        trailing = { Copy(if (group.size == 1) "1 vez" else "${group.size} veces", 14f, weight = FontWeight.Bold) },
    )
}
