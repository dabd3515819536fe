/*
 * Composes WrongQuestionsScreen with the NavHostController held by this route, exactly as
 * WrongQuestionsRoute does, so both classes render the same screen with the same input.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.WrongQuestionsScreen

// 错题本路由
class WrongQuestionsAltRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        WrongQuestionsScreen(navController = navController)
    }
}
