/*
 * Composable route for the traffic sign detail screen, which takes a group and a name from the
 * back-stack arguments.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.TrafficLogoDetailScreen

/** 交通标志详情页 */
class AppNavTrafficLogoDetailRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        // A missing group or name, or a missing arguments bundle, becomes an empty string. Unlike
        // the chapter route, these values are passed on without URL decoding.
        val group = entry.arguments?.getString("group").orEmpty()
        val name = entry.arguments?.getString("name").orEmpty()
        TrafficLogoDetailScreen(navController, group, name)
    }
}
