/*
 * Composable route that renders the settings screen for a back-stack entry. It ignores the entry's
 * arguments and passes only the nav controller held by this instance.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.SettingsScreen

/** 设置页 */
class AppNavSettingsRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        SettingsScreen(navController)
    }
}
