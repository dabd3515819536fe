/*
 * Builds the practice result destination. It reads a practice type string and five integers from
 * the back stack entry and passes them, with the NavHostController, to PracticeResultScreen.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.PracticeResultScreen

/**
 * 练习结果路由
 */
class PracticeResultRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        // getString yields null for a missing key, so "order" covers both an absent bundle and an
        // absent key. The getInt fallbacks below cover only an absent bundle.
        val practiceType = entry.arguments?.getString("practiceType") ?: "order"
        val subjectType = entry.arguments?.getInt("subjectType") ?: 1
        val total = entry.arguments?.getInt("total") ?: 0
        val correct = entry.arguments?.getInt("correct") ?: 0
        val wrong = entry.arguments?.getInt("wrong") ?: 0
        val sessionTime = entry.arguments?.getInt("time") ?: 0
        PracticeResultScreen(
            navController = navController,
            practiceType = practiceType,
            subjectType = subjectType,
            total = total,
            correct = correct,
            wrong = wrong,
            sessionTime = sessionTime
        )
    }
}
