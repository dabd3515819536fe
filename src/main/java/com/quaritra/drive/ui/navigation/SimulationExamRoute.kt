/*
 * Builds the simulation exam destination. subjectType from the back stack entry goes to
 * SimulationExamScreen with the NavHostController; the fallback of 1 applies only when the entry
 * has no arguments bundle.
 */
package com.quaritra.drive.ui.navigation

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.quaritra.drive.ui.screens.SimulationExamScreen

class SimulationExamRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        val subjectType = entry.arguments?.getInt("subjectType") ?: 1
        SimulationExamScreen(navController = navController, subjectType = subjectType)
    }
}
