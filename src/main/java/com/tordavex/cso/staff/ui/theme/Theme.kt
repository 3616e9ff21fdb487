package com.tordavex.cso.staff.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val CsoBlue = Color(0xFF000AFF)
val CsoActionBlue = Color(0xFF078CF2)
val CsoYellow = Color(0xFFFFE600)
val CsoRed = Color(0xFFF50000)         // Error states
val CsoBackground = Color(0xFFF4F5FA)

// Lowercase names under which the screens import the same colours (their JVM getters would clash
// with the capitalised ones').
@get:JvmName("csoActionBlue") val csoActionBlue = CsoActionBlue
@get:JvmName("csoBackground") val csoBackground = CsoBackground
@get:JvmName("csoRed") val csoRed = CsoRed

/**
 * Only a light scheme is built, so the app keeps these colors in system dark mode; slots not set
 * here keep Material 3 light defaults.
 */
private val scheme = lightColorScheme(
    primary = CsoBlue,
    onPrimary = Color.White,
    secondary = CsoActionBlue,
    tertiary = CsoYellow,
    background = CsoBackground,
    surface = Color.White,
    onSurface = Color(0xFF101114),
    error = CsoRed,
)

/**
 * Wrap screens in this so MaterialTheme.colorScheme reads these brand colors.
 */
@Composable
fun CsoTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}
