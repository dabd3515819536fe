/*
 * Composable route for SecrecyScreen, keyed by subject type, which is read as an int from the
 * back-stack entry's arguments.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.SecrecyScreen

/** SecrecyScreen（按 subjectType） */
class AppNavSecrecyRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        // When arguments exist but lack subjectType, getInt returns 0 rather than the fallback 1.
        SecrecyScreen(navController, entry.arguments?.getInt("subjectType") ?: 1)
    }
}
