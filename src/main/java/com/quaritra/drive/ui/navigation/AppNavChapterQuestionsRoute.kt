/*
 * Composable route for the chapter question list: it reads the chapter name and subject type from
 * the back-stack entry and passes both to ChapterQuestionsScreen.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.ChapterQuestionsScreen
import java.net.URLDecoder

/** 章节题目列表 */
class AppNavChapterQuestionsRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        // A missing chapter becomes an empty string. Decoding turns percent escapes and plus signs
        // into characters, so "a+b" becomes "a b", and a malformed escape makes URLDecoder throw.
        val chapter = URLDecoder.decode(entry.arguments?.getString("chapter") ?: "", "UTF-8")
        ChapterQuestionsScreen(navController, entry.arguments?.getInt("subjectType") ?: 1, chapter)
    }
}
