/*
 * Composable route for the hard-question screen, forwarding the subject type from the back-stack
 * arguments.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.HardQuestionScreen

/** 难题页面 */
class AppNavHardQuestionRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        // The default 1 is used only if arguments is null. A bundle without subjectType yields 0
        // from getInt.
        HardQuestionScreen(navController, entry.arguments?.getInt("subjectType") ?: 1)
    }
}
