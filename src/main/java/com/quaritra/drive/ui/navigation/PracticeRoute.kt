/*
 * Builds the practice destination: invoking it reads subjectType from the back stack entry and
 * composes PracticeScreen with it and the NavHostController.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.PracticeScreen

class PracticeRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        // Falls back to 1 only when there is no arguments bundle; a missing key reads as 0.
        val subjectType = entry.arguments?.getInt("subjectType") ?: 1
        PracticeScreen(navController = navController, subjectType = subjectType)
    }
}
