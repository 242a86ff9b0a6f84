/*
 * Chooses the Material 3 colour scheme from the dark flag and the dynamic-colour flag, then wraps
 * the content in it.
 */
package com.example.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.example.ui.DarkSlate700
import com.example.ui.DarkSlate800
import com.example.ui.DarkSlate900
import com.example.ui.GoldMiddle
import com.example.ui.Indigo500
import com.example.ui.PurpleAccent
import com.example.ui.Violet500

/**
 * Fixed light palette; any role not set here keeps the Material default.
 */
private val LightColors = lightColorScheme(
    primary = Indigo500,
    secondary = Violet500,
    tertiary = GoldMiddle,
    onPrimary = Color.White,
    onSecondary = Color.White
)

/**
 * Fixed dark palette, which also sets the background and surface colours.
 */
private val DarkColors = darkColorScheme(
    primary = Violet500,
    secondary = PurpleAccent,
    tertiary = GoldMiddle,
    onPrimary = Color.White,
    background = DarkSlate900,
    surface = DarkSlate800,
    surfaceVariant = DarkSlate700
)

/**
 * Dynamic colours are taken only where the platform has them (Android 12 and later).
 */
@Composable
fun MyApplicationTheme(
    useDarkTheme: Boolean,
    dynamicColor: Boolean,
    content: @Composable () -> Unit
) {
    val colorScheme = when {
        // Dynamic colour takes priority over both fixed palettes whenever it is requested on
        // Android 12 or later. On older versions the flag is ignored.
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (useDarkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        useDarkTheme -> DarkColors
        else -> LightColors
    }
    // Every composable inside reads these colours through MaterialTheme.colorScheme, as
    // AudioPenApp does for its error text and level bars.
    MaterialTheme(colorScheme = colorScheme, content = content)
}
