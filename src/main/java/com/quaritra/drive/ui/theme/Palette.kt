package com.quaritra.drive.ui.theme

// Lowercase spellings of Color.kt (a separate file: Primary and primary share one JVM getter name).
val primary = Primary
val onPrimary = OnPrimary
val pageBackground = PageBackground
val cardSurface = CardSurface
val elevatedSurface = ElevatedSurface
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textHint = TextHint
val textArrow = TextArrow
val divider = Divider
val cardBorder = CardBorder
val accentSoft = AccentSoft
val error = Error
val errorSoft = ErrorSoft
val gradientStart = GradientStart
val gradientEnd = GradientEnd
