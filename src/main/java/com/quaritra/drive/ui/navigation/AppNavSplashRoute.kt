/*
 * Composable route that renders the splash screen. It takes no navigation arguments and gives the
 * screen the nav controller it was built with.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.SplashScreen

/** 启动页 - SplashScreen */
class AppNavSplashRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        SplashScreen(navController)
    }
}
