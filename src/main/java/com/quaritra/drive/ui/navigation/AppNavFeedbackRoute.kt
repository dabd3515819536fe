/*
 * Composable route that shows the feedback screen for a back-stack entry. It reads no navigation
 * arguments and hands the screen only the shared nav controller.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.FeedbackScreen

/** 反馈页 */
class AppNavFeedbackRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        FeedbackScreen(navController)
    }
}
