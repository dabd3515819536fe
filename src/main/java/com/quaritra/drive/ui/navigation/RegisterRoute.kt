/*
 * Invoking the route composes RegisterScreen with the NavHostController captured at construction
 * and passes it no values from the back stack entry.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.RegisterScreen

class RegisterRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        RegisterScreen(navController = navController)
    }
}
