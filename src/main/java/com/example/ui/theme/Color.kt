/*
 * Defines the app's fixed colour constants: a set of brand colours, then paired light and dark
 * values for each colour role. Theme.kt feeds these into its two Material colour schemes. The
 * light primary reuses the brand blue instead of defining a separate value.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val IblaBlue = Color(0xFF0D6EFD)
val IblaDarkBlue = Color(0xFF0A58CA)
val IblaLightBlue = Color(0xFFE7F1FF)
val IblaAmber = Color(0xFFFFC107) // Warm Vibrant Amber
val IblaGreen = Color(0xFF198754)
val IblaRed = Color(0xFFDC3545) // Error



// Light Theme Colors
val PrimaryBlueLight = IblaBlue
val OnPrimaryLight = Color(0xFFFFFFFF)
val PrimaryContainerLight = Color(0xFFD7E3FF)
val OnPrimaryContainerLight = Color(0xFF001B3F)
val BackgroundLight = Color(0xFFF8F9FA)
val SurfaceLight = Color(0xFFFFFFFF)
val SurfaceVariantLight = Color(0xFFE9ECEF)
val OnSurfaceLight = Color(0xFF212529)

// Dark Theme Colors
val PrimaryBlueDark = Color(0xFF8AB4F8)
val OnPrimaryDark = Color(0xFF003062)
val PrimaryContainerDark =Color(0xFF00468B)
val OnPrimaryContainerDark = Color(0xFFD7E3FF)
val BackgroundDark = Color(0xFF121212)
val SurfaceDark = Color(0xFF1E1E1E)
val SurfaceVariantDark = Color(0xFF2C2C2C)
val OnSurfaceDark = Color(0xFFE0E0E0)
