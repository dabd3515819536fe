/*
 * Builds the question-answering destination from five arguments on the back stack entry: practice
 * type, subject type, and a category type, value and title. All are forwarded with the
 * NavHostController to QuestionScreen.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.QuestionScreen

/**
 * 刷题路由
 */
class QuestionRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        val practiceType = entry.arguments?.getString("practiceType") ?: "order"
        val subjectType = entry.arguments?.getInt("subjectType") ?: 1
        // Each category argument becomes an empty string when either the bundle or the key is
        // absent, because getString returns null for a missing key.
        val catType = entry.arguments?.getString("catType") ?: ""
        val catValue = entry.arguments?.getString("catValue") ?: ""
        val catTitle = entry.arguments?.getString("catTitle") ?: ""
        QuestionScreen(
            navController = navController,
            practiceType = practiceType,
            subjectType = subjectType,
            catType = catType,
            catValue = catValue,
            catTitle = catTitle
        )
    }
}
