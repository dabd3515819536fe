package com.quaritra.drive.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.HomeScreen

/**
 * Invoking it renders HomeScreen with the held controller; nothing is read from the entry.
 */
class HomeRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.animation.AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        HomeScreen(navController = navController)
    }
}
