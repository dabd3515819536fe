/*
 * Composable route for the traffic sign category screen. Calling the instance with a back-stack
 * entry renders the screen with the stored nav controller, and no arguments are read.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.TrafficLogoCategoryScreen

/** 交通标志分类页 */
class AppNavTrafficLogoCategoryRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        TrafficLogoCategoryScreen(navController)
    }
}
