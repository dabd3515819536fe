/*
 * Composable route for the 500-choice-question screen, passing along the subject type taken from
 * the back-stack arguments.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.Choice500Screen

/** 500 选择题 */
class AppNavChoice500Route(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        // The fallback 1 applies only when the entry has no arguments bundle, because
        // Bundle.getInt returns 0 for an absent key.
        Choice500Screen(navController, entry.arguments?.getInt("subjectType") ?: 1)
    }
}
