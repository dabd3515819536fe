/*
 * Composable route that shows the study records screen for a back-stack entry. It uses no
 * arguments and passes only the stored nav controller.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.StudyRecordsScreen

/** 学习记录 */
class AppNavStudyRecordsRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        StudyRecordsScreen(navController)
    }
}
