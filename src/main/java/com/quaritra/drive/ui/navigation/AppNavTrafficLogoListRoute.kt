/*
 * Composable route for the traffic sign list, filtered by the group argument of the back-stack
 * entry.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.TrafficLogoListScreen

/** 交通标志列表页（按 group） */
class AppNavTrafficLogoListRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        // The value becomes an empty string when the group key or the whole arguments bundle is
        // absent, and it is passed on without URL decoding.
        val group = entry.arguments?.getString("group").orEmpty()
        TrafficLogoListScreen(navController, group)
    }
}
