package com.quaritra.drive.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Private to this file, so only code here builds these entries.
 */
private data class SubjectFourTypeEntry(
    val title: String,
    val desc: String,
    val topicType: Int,
    val accent: Color,
)
