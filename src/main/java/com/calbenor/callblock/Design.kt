/*
 * Supplies the app's Compose theme and the small shared widgets drawn inside it. darkTheme turns a
 * ThemeChoice into a dark flag. BlockerTheme uses that flag and Settings to pick a color scheme
 * (dynamic, accent-tinted or fixed), adds OLED blacks, sets the Flex typography and wraps content
 * in MaterialTheme. The widgets below read MaterialTheme.colorScheme, so they only get these
 * colors when composed under BlockerTheme. Copy is the text primitive they build on, Glyph draws
 * Symbol path data, and ModeOptions combines both into a radio list of modes.
 */
package com.calbenor.callblock

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Four entries share one font resource, and each sets the weight axis to match its declared
 * FontWeight (Normal 400 up to Bold 700). Text asking for any other weight resolves to one of
 * these four.
 */
private val Flex = FontFamily(
    Font(
        resId = R.font.roboto_flex,
        weight = FontWeight.Normal,
        variationSettings = FontVariation.Settings(FontVariation.weight(400)),
    ),
    Font(
        resId = R.font.roboto_flex,
        weight = FontWeight.Medium,
        variationSettings = FontVariation.Settings(FontVariation.weight(500)),
    ),
    Font(
        resId = R.font.roboto_flex,
        weight = FontWeight.SemiBold,
        variationSettings = FontVariation.Settings(FontVariation.weight(600)),
    ),
    Font(
        resId = R.font.roboto_flex,
        weight = FontWeight.Bold,
        variationSettings = FontVariation.Settings(FontVariation.weight(700)),
    ),
)

/**
 * Roles not listed here, such as tertiary and background, keep the defaults of lightColorScheme.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF00575C),
    onPrimary = Color.White,
    primaryContainer = Color(0xFF9DF2F5),
    onPrimaryContainer = Color(0xFF002021),
    secondary = Color(0xFF476565),
    secondaryContainer = Color(0xFFCDE8E7),
    onSecondaryContainer = Color(0xFF051F1F),
    tertiaryContainer = Color(0xFFFFE08A),
    onTertiaryContainer = Color(0xFF241A00),
    surface = Color(0xFFF4FAFA),
    onSurface = Color(0xFF161D1D),
    onSurfaceVariant = Color(0xFF3F4949),
    error = Color(0xFFBA1A1A),
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF6F7A7A),
    outlineVariant = Color(0xFFBFC9C8),
    surfaceContainer = Color(0xFFE8EEEE),
    surfaceContainerHigh = Color(0xFFE2E8E8),
    surfaceContainerHighest = Color(0xFFDCE4E4),
    surfaceContainerLow = Color(0xFFEEF3F3),
    surfaceContainerLowest = Color.White,
)

/**
 * Dark counterpart of Light with the same set of roles overridden; unlisted roles keep
 * darkColorScheme defaults.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF81D3D8),
    onPrimary = Color(0xFF003739),
    primaryContainer = Color(0xFF004F53),
    onPrimaryContainer = Color(0xFF9DF2F5),
    secondary = Color(0xFFB1CBCB),
    secondaryContainer = Color(0xFF2B4C4C),
    onSecondaryContainer = Color(0xFFCDE8E7),
    tertiaryContainer = Color(0xFF5A4600),
    onTertiaryContainer = Color(0xFFFFE08A),
    surface = Color(0xFF0E1414),
    onSurface = Color(0xFFDDE4E3),
    onSurfaceVariant = Color(0xFFBFC9C8),
    error = Color(0xFFFFB4AB),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF899393),
    outlineVariant = Color(0xFF3F4949),
    surfaceContainer = Color(0xFF1B2323),
    surfaceContainerHigh = Color(0xFF262E2E),
    surfaceContainerHighest = Color(0xFF303939),
    surfaceContainerLow = Color(0xFF161D1D),
    surfaceContainerLowest = Color(0xFF090F0F),
)

/**
 * Only SYSTEM follows the device setting; every other choice besides LIGHT, OLED included, forces
 * dark.
 */
@Composable
fun darkTheme(choice: ThemeChoice): Boolean =
    when (choice) {
        ThemeChoice.SYSTEM -> isSystemInDarkTheme()
        ThemeChoice.LIGHT -> false
        else -> true
    }

/**
 * Builds the scheme in two stages. First it picks a base: dynamic wallpaper colors win when
 * enabled on Android 12 (API 31) or newer, and the accent is then ignored. Otherwise DEFAULT keeps
 * the fixed palette, and any other accent recolors it. Second, OLED blacks are laid over whichever
 * base was picked, dynamic ones included. dark comes from the caller, normally darkTheme, and is
 * not recomputed here.
 */
@Composable
fun BlockerTheme(
    settings: Settings,
    dark: Boolean,
    content: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    val accent = settings.accent

    // Kept apart from base because the accent branch also reads surface colors from it.
    val fallback = if (dark) Dark else Light

    val base = when {
        settings.dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
            if (dark) dynamicDarkColorScheme(ctx) else dynamicLightColorScheme(ctx)

        accent == AccentChoice.DEFAULT -> fallback

        else -> {
            // Each accent carries separate light and dark values, both for the primary seed and
            // for the container tint.
            val seed = Color(if (dark) accent.dark else accent.light)
            val tint = Color(if (dark) accent.darkTone else accent.lightTone)
            fallback.copy(
                primary = seed,
                onPrimary = if (dark) Color(0xFF151719) else Color.White,
                primaryContainer = tint,
                onPrimaryContainer = if (dark) Color(0xFFF5F3FB) else Color(0xFF201F25),
                secondaryContainer = lerp(fallback.surfaceContainerHigh, tint, 0.65f),
                onSecondaryContainer = fallback.onSurface,
            )
        }
    }

    val scheme = when (settings.theme) {
        // Only background, surface and surfaceContainerLowest become black; the higher surface
        // containers keep their base values, so cards still stand out on the black page.
        ThemeChoice.OLED -> base.copy(
            background = Color.Black,
            surface = Color.Black,
            surfaceContainerLowest = Color.Black,
        )

        else -> base
    }

    // remember has no keys, so the typography is built once and kept across recompositions; it
    // depends on nothing that changes. The inner base shadows the color-scheme base above and
    // refers only to the default Typography.
    val type = remember {
        val base = Typography()
        // Only the title, body and label styles switch to Flex; display and headline styles keep
        // the default font.
        Typography(
            titleLarge = base.titleLarge.copy(fontFamily = Flex),
            titleMedium = base.titleMedium.copy(fontFamily = Flex),
            titleSmall = base.titleSmall.copy(fontFamily = Flex),
            bodyLarge = base.bodyLarge.copy(fontFamily = Flex),
            bodyMedium = base.bodyMedium.copy(fontFamily = Flex),
            bodySmall = base.bodySmall.copy(fontFamily = Flex),
            labelLarge = base.labelLarge.copy(fontFamily = Flex),
            labelMedium = base.labelMedium.copy(fontFamily = Flex),
            labelSmall = base.labelSmall.copy(fontFamily = Flex),
        )
    }

    MaterialTheme(scheme, typography = type, content = content)
}

@Composable
fun Glyph(symbol: Symbol, color: Color, modifier: Modifier) {
    // Parsing happens only when symbol changes. EvenOdd makes overlapping subpaths cut holes
    // instead of filling solid.
    val path = remember(symbol) {
        PathParser().parsePathString(symbol.data).toPath().apply {
            fillType = PathFillType.EvenOdd
        }
    }
    Canvas(modifier) {
        // Symbol path data is laid out on a 24×24 grid.
        val sx = size.width / 24f
        val sy = size.height / 24f
        // x and y scale separately, so a non-square modifier stretches the symbol. The stroke
        // width of 2 is in grid units and scales too: on a 48-pixel canvas sx is 2, so the outline
        // is drawn 4 pixels wide.
        withTransform({ scale(sx, sy, Offset.Zero) }) {
            if (symbol.outline) {
                drawPath(
                    path, color, style = Stroke(
                        2f,
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round
                    )
                )
            } else drawPath(path, color)
        }
    }
}

val Mode.symbol: Symbol
    get() = when (this) {
        Mode.OFF -> Symbol.POWER
        Mode.SILENT -> Symbol.SILENT
        Mode.TOTAL -> Symbol.ALLOW
    }

/**
 * Sizes are plain Floats in sp. lineHeight defaults to 1.28 times size, so 15 gives 19.2sp. The
 * default color is read from the current theme at the call site.
 */
@Composable
fun Copy(
    text: String,
    size: Float,
    modifier: Modifier = Modifier,
    weight: FontWeight = FontWeight.Normal,
    color: Color = MaterialTheme.colorScheme.onSurface,
    lineHeight: Float = size * 1.28f,
    maxLines: Int = Int.MAX_VALUE,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
        style = TextStyle(
            fontFamily = Flex,
            fontSize = size.sp,
            fontWeight = weight,
            lineHeight = lineHeight.sp,
        ),
    )
}

@Composable
fun SectionTitle(text: String) {
    // Gives section headers 20dp of space above and 10dp below, with a 2dp inset at the start.
    Copy(
        text, 15f,
        modifier = Modifier.padding(start = 2.dp, top = 20.dp, end = 0.dp, bottom = 10.dp),
        weight = FontWeight.SemiBold,
    )
}

@Composable
fun FullButton(text: String, enabled: Boolean = true, action: () -> Unit) {
    Button(
        onClick = action,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = enabled,
        shape = CircleShape,
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
    ) {
        // Copy's default color is onSurface, so the button's LocalContentColor is passed
        // explicitly. That way the label follows the button's enabled and disabled content colors.
        Copy(
            text, 15f, color = LocalContentColor.current,
            weight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun ModeOptions(selected: Mode?, onSelect: (Mode) -> Unit) {
    val colors = MaterialTheme.colorScheme
    Column(
        Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Mode.entries.forEach { option ->
            val on = selected == option
            // A selected row gets a secondaryContainer fill and a 2dp primary border. Under an
            // accent theme that fill is the lerped tint from BlockerTheme.
            Surface(
                shape = RoundedCornerShape(24.dp),
                color = if (on) colors.secondaryContainer else colors.surfaceContainerLow,
                border = if (on) BorderStroke(2.dp, colors.primary) else null,
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(on, role = Role.RadioButton) { onSelect(option) }
                        .padding(horizontal = 16.dp, vertical = 15.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(46.dp)
                            .background(
                                if (on) colors.primary else colors.surfaceContainerHigh,
                                RoundedCornerShape(16.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Glyph(
                            option.symbol,
                            if (on) colors.onPrimary else colors.onSurfaceVariant,
                            Modifier.size(24.dp),
                        )
                    }
                    Spacer(Modifier.width(14.dp))
                    // weight(1f) gives the text all remaining width, which keeps the radio button
                    // pinned to the end of the row.
                    Column(Modifier.weight(1f)) {
                        Copy(option.title, 16f, weight = FontWeight.SemiBold)
                        Spacer(Modifier.height(2.dp))
                        Copy(
                            option.description, 13.5f,
                            color = colors.onSurfaceVariant, lineHeight = 19f,
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    RadioButton(selected = on, onClick = null)
                }
            }
        }
    }
}
