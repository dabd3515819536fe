/*
 * Builds the exam result destination. Invoking the route reads six integer arguments from the back
 * stack entry and passes them to ExamResultScreen, along with the NavHostController captured at
 * construction.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.ExamResultScreen

class ExamResultRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        // These fallbacks apply only when the entry has no arguments bundle. A key missing from a
        // present bundle reads as 0 through getInt, so subjectType would then be 0, not 1.
        val subjectType = entry.arguments?.getInt("subjectType") ?: 1
        val score = entry.arguments?.getInt("score") ?: 0
        val totalQuestions = entry.arguments?.getInt("total") ?: 0
        val correctCount = entry.arguments?.getInt("correct") ?: 0
        val wrongCount = entry.arguments?.getInt("wrong") ?: 0
        val usedTimeMinutes = entry.arguments?.getInt("minutes") ?: 0
        ExamResultScreen(
            navController = navController,
            subjectType = subjectType,
            score = score,
            totalQuestions = totalQuestions,
            correctCount = correctCount,
            wrongCount = wrongCount,
            usedTimeMinutes = usedTimeMinutes
        )
    }
}
