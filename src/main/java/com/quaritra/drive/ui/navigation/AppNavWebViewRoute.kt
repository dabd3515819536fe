/*
 * Composable route for the embedded web page, forwarding the url and title arguments to
 * WebViewScreen.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.WebViewScreen

/** 内嵌网页 */
class AppNavWebViewRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        // Both values stay nullable: each is null when its key or the arguments bundle is missing,
        // and neither is URL-decoded here.
        WebViewScreen(navController, entry.arguments?.getString("url"), entry.arguments?.getString("title"))
    }
}
