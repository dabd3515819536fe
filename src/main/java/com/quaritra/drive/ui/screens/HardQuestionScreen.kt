/*
 * Lists a subject's fallibility topics and opens fallibility practice for that subject when the
 * list is tapped.
 */
package com.quaritra.drive.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.quaritra.drive.viewmodel.SubjectViewModel

@Composable
fun HardQuestionScreen(navController: NavController, subjectType: Int) {
    val topics = remember(subjectType) { SubjectViewModel.selectChoice500TopicLists(subjectType, "fallibility") }
    ListsPage(navController, "难题攻克") {
        ListsQuestions(topics, "暂无题目") {
            navController.navigate("question?practiceType=fallibility&subjectType=$subjectType")
        }
    }
}
