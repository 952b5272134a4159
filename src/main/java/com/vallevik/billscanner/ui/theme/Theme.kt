/*
 * Wraps app content in MaterialTheme with one fixed dark colour scheme and a flattened type scale,
 * so any composable inside BillScannerTheme reads these colours and text styles from
 * MaterialTheme. Both values are built once as private top-level vals and passed unchanged on
 * every call.
 */
package com.vallevik.billscanner.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * Fixed dark "navy" palette — no Material You dynamic colour, so the look is
 * identical on every device.
 */
private val Navy = darkColorScheme(
    primary = Color(0xFF2F6BFF),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFF1B2B55),
    onPrimaryContainer = Color(0xFFDCE6FF),
    inversePrimary = Color(0xFF1746C7),
    secondary = Color(0xFF8FB0FF),
    onSecondary = Color(0xFF0A1A3D),
    secondaryContainer = Color(0xFF1B2740),
    onSecondaryContainer = Color(0xFFE2E8F5),
    tertiary = Color(0xFFF5B544),
    onTertiary = Color(0xFF3A2A10),
    tertiaryContainer = Color(0xFF3A2A10),
    onTertiaryContainer = Color(0xFFF5B544),
    background = Color(0xFF0A1120),
    onBackground = Color(0xFFEEF2F9),
    surface = Color(0xFF0A1120),
    onSurface = Color(0xFFEEF2F9),
    surfaceVariant = Color(0xFF1A2438),
    onSurfaceVariant = Color(0xFF9AA7BD),
    surfaceTint = Color(0xFF2F6BFF),
    inverseSurface = Color(0xFFE2E8F5),
    inverseOnSurface = Color(0xFF0A1120),
    error = Color(0xFFFF8A8A),
    onError = Color(0xFF4A1F28),
    errorContainer = Color(0xFF4A1F28),
    onErrorContainer = Color(0xFFFFB3B3),
    outline = Color(0xFF3A4862),
    outlineVariant = Color(0xFF1F2B42),
    scrim = Color(0xFF000000),
    surfaceBright = Color(0xFF1C2942),
    surfaceContainer = Color(0xFF111A2C),
    surfaceContainerHigh = Color(0xFF162136),
    surfaceContainerHighest = Color(0xFF1C2942),
    surfaceContainerLow = Color(0xFF0E1626),
    surfaceContainerLowest = Color(0xFF070C18),
    surfaceDim = Color(0xFF070C18),
)

// Display, headline and title styles all share one compact title style; body text is one step smaller.
private val Scale = Typography().run {
    // Starts from the default titleLarge so its font family and weight carry over; only the size,
    // letter spacing and line height change, giving 20sp text on a 26sp line.
    val title = titleLarge.copy(fontSize = 20.sp, letterSpacing = 0.sp, lineHeight = 26.sp)
    // Styles not named here, such as titleMedium, the label styles, bodyMedium and bodySmall, keep
    // their defaults, and bodyLarge takes the default bodyMedium value.
    copy(
        displayLarge = title,
        displayMedium = title,
        displaySmall = title,
        headlineLarge = title,
        headlineMedium = title,
        headlineSmall = title,
        titleLarge = title,
        bodyLarge = bodyMedium,
    )
}

/**
 * Wrap a screen's root composable in this; composables outside it get Material's default colours
 * and type instead.
 */
@Composable
fun BillScannerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = Navy,
        typography = Scale,
        content = content,
    )
}
