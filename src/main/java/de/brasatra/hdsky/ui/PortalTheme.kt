/*
 * Sets up a fixed dark Material 3 color scheme, type scale and corner shapes, and HDSkyTheme
 * passes all three to MaterialTheme. The named color getters read back from
 * MaterialTheme.colorScheme, so they give these colors only inside content wrapped by HDSkyTheme.
 * Outside it, they return whatever scheme is in scope. Several names are aliases that read the
 * same role. The plain accent constants sit outside the scheme and do not follow it.
 */
package de.brasatra.hdsky.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Roles not set here, such as onSecondary, onTertiary and onError, keep darkColorScheme's
 * defaults. Most on-colors share one near-white, so text looks the same on background, surface and
 * containers.
 */
private val HDSkyColors = darkColorScheme(
    primary = Color(0xFF75D8E9),
    onPrimary = Color(0xFF082631),
    primaryContainer = Color(0xFF1C6374),
    onPrimaryContainer = Color(0xFFEDF8FB),
    secondary = Color(0xFF8EE0BF),
    secondaryContainer = Color(0xFF214B4A),
    onSecondaryContainer = Color(0xFFEDF8FB),
    tertiary = Color(0xFFF0C979),
    background = Color(0xFF07111D),
    onBackground = Color(0xFFEDF8FB),
    surface = Color(0xFF10283C),
    onSurface = Color(0xFFEDF8FB),
    surfaceVariant = Color(0xFF0D1F2F),
    onSurfaceVariant = Color(0xFF8EABB8),
    outline = Color(0xFF23465B),
    error = Color(0xFFFF8D93)
)

/**
 * Styles not given, such as bodySmall or labelSmall, keep Material defaults. The given styles set
 * no font family. Line height runs 5 to 7 sp above size, e.g. 34 sp text uses 40 sp lines and 14
 * sp uses 19 sp.
 */
private val HDSkyTypography = Typography(
    displaySmall = TextStyle(
        fontWeight = FontWeight.ExtraBold,
        fontSize = 34.sp,
        lineHeight = 40.sp
    ),
    headlineSmall = TextStyle(
        fontWeight = FontWeight.ExtraBold,
        fontSize = 25.sp,
        lineHeight = 31.sp
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        lineHeight = 26.sp
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 16.sp,
        lineHeight = 22.sp
    ),
    bodyLarge = TextStyle(
        fontSize = 15.sp,
        lineHeight = 22.sp
    ),
    bodyMedium = TextStyle(
        fontSize = 13.sp,
        lineHeight = 19.sp
    ),
    labelLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp,
        lineHeight = 19.sp
    )
)

/**
 * Radii rise from 8 dp to 30 dp. Each component takes a size through its Material default, so
 * changing one entry reshapes every component mapped to it.
 */
private val HDSkyShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(30.dp)
)

/**
 * The getter runs on every read, so it must be called during composition. HDSkyBackground and
 * HDSkySurfaceDeep both return background.
 */
val HDSkyBackground: Color
    @Composable get() = MaterialTheme.colorScheme.background

val HDSkyPanel: Color
    @Composable get() = MaterialTheme.colorScheme.surface

val HDSkyPanelSoft: Color
    @Composable get() = MaterialTheme.colorScheme.surfaceVariant

val HDSkySurfaceDeep: Color
    @Composable get() = MaterialTheme.colorScheme.background

val HDSkyLine: Color
    @Composable get() = MaterialTheme.colorScheme.outline

val HDSkyText: Color
    @Composable get() = MaterialTheme.colorScheme.onSurface

val HDSkyMuted: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

val HDSkyCyan: Color
    @Composable get() = MaterialTheme.colorScheme.primary

val HDSkyMint: Color
    @Composable get() = MaterialTheme.colorScheme.secondary

val HDSkyGold: Color
    @Composable get() = MaterialTheme.colorScheme.tertiary

val HDSkyDanger: Color
    @Composable get() = MaterialTheme.colorScheme.error

/**
 * Same role as HDSkyCyan. Each pair below likewise repeats a role read above: surface, outline,
 * onSurface, onSurfaceVariant, error and tertiary.
 */
val HDSkyPrimary: Color
    @Composable get() = MaterialTheme.colorScheme.primary

val HDSkySurface: Color
    @Composable get() = MaterialTheme.colorScheme.surface

val HDSkyBorder: Color
    @Composable get() = MaterialTheme.colorScheme.outline

val HDSkyTextSecondary: Color
    @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

val HDSkyIcon: Color
    @Composable get() = MaterialTheme.colorScheme.onSurface

val HDSkyError: Color
    @Composable get() = MaterialTheme.colorScheme.error

val HDSkyWarning: Color
    @Composable get() = MaterialTheme.colorScheme.tertiary

// Accents with no role in the scheme, in the palette's light tones; black sits under the background.
val HDSkyBlue = Color(0xFF7FB2F0)
/**
 * Unlike the getters, these constants can be read outside composition and stay unchanged when the
 * scheme changes.
 */
val HDSkyAmber = Color(0xFFF5B25C)
val HDSkyPink = Color(0xFFF29BC0)
val HDSkyBlack = Color(0xFF03080F)

// The dark scheme is always applied; forceDark has no effect.
@Composable
fun HDSkyTheme(
    forceDark: Boolean = false,
    content: @Composable () -> Unit
) {
    // MaterialTheme supplies scheme, typography and shapes to content through composition locals,
    // which the getters above read.
    MaterialTheme(
        colorScheme = HDSkyColors,
        typography = HDSkyTypography,
        shapes = HDSkyShapes,
        content = content
    )
}
