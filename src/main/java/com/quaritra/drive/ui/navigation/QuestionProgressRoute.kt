/*
 * Builds the question progress destination. It passes the practice type, subject type and current
 * index from the back stack entry, together with the NavHostController, to QuestionProgressScreen.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.QuestionProgressScreen

/**
 * 答题进度路由
 */
class QuestionProgressRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        val practiceType = entry.arguments?.getString("practiceType") ?: "order"
        val subjectType = entry.arguments?.getInt("subjectType") ?: 1
        // currentIndex becomes 0 whether the bundle or only the key is absent, since getInt
        // returns 0 for a missing key.
        val currentIndex = entry.arguments?.getInt("currentIndex") ?: 0
        QuestionProgressScreen(
            navController = navController,
            practiceType = practiceType,
            subjectType = subjectType,
            currentIndex = currentIndex
        )
    }
}
