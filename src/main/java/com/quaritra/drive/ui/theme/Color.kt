/*
 * Defines the app's fixed colours as ARGB constants, each with full alpha. Palette.kt re-exports
 * the light-theme ones under lowercase names for the screens, while the Eye and Night background
 * and surface pairs exist only here.
 */
package com.quaritra.drive.ui.theme

import androidx.compose.ui.graphics.Color

val Primary = Color(0xFF2F6BFF)
val OnPrimary = Color.White
val PageBackground = Color(0xFFF5F7FA)
val CardSurface = Color.White
val ElevatedSurface = Color(0xFFF0F3F8)
val TextPrimary = Color(0xFF1A1A1A)
val TextSecondary = Color(0xFF666666)
val TextHint = Color(0xFF999999)
val TextArrow = Color(0xFFBBBBBB)
val Divider = Color(0xFFE8EAEE)
val CardBorder = Color(0xFFE3E7EE)
val AccentSoft = Color(0xFFE8F0FF)
val Error = Color(0xFFE5484D)
val ErrorSoft = Color(0xFFFDECEC)
val GradientStart = Color(0xFF4C84FF)
val GradientEnd = Color(0xFF2F6BFF)
val EyePageBackground = Color(0xFFE3EDCD)
val EyeCardSurface = Color(0xFFF0F6E4)
val NightPageBackground = Color(0xFF121212)
val NightCardSurface = Color(0xFF1E1E1E)
