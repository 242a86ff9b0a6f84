/*
 * Declares shared top-level Compose Color constants, each built from a 32-bit ARGB literal whose
 * leading FF byte makes it fully opaque.
 */
package com.example.ui

import androidx.compose.ui.graphics.Color

val Indigo500 = Color(0xFF6366F1)
val Violet500 = Color(0xFF8B5CF6)
val PurpleAccent = Color(0xFFD946EF)
val GoldStart = Color(0xFFFCD34D)
val GoldMiddle = Color(0xFFF59E0B)
val GoldEnd = Color(0xFFD97706)
val DarkSlate900 = Color(0xFF0A0A0C)
val DarkSlate800 = Color(0xFF1C1C1E)
val DarkSlate700 = Color(0xFF2C2C2E)
