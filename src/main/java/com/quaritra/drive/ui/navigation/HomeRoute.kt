/*
 * Invoking the route composes HomeScreen with the NavHostController captured at construction and
 * passes it no values from the back stack entry.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.HomeScreen

class HomeRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        HomeScreen(navController = navController)
    }
}
