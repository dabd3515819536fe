/*
 * Shows a card of four named topic lists with their question counts; tapping a row opens the
 * question route with that list's practice type.
 */
package com.quaritra.drive.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.quaritra.drive.viewmodel.SubjectViewModel

private val choice500Lists = listOf("冲刺题" to "sprint", "易错题" to "fallibility", "精选题" to "choice", "高频题" to "high")

@Composable
fun Choice500Screen(navController: NavController, subjectType: Int) {
    // Counts are computed inside remember keyed by subjectType, so they are worked out again only
    // when the subject changes.
    val sizes = remember(subjectType) {
        choice500Lists.map { SubjectViewModel.selectChoice500TopicLists(subjectType, it.second).size }
    }
    ListsPage(navController, "精选500题") {
        ListsCard {
            choice500Lists.forEachIndexed { i, (title, type) ->
                if (i > 0) MineRowDivider()
                ListsRow(title, "${sizes[i]} 题") {
                    navController.navigate("question?practiceType=$type&subjectType=$subjectType")
                }
            }
        }
    }
}
