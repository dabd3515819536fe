/*
 * Lists one chapter's topics for a subject and, from that list, opens category practice restricted
 * to the chapter.
 */
package com.quaritra.drive.ui.screens

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.quaritra.drive.service.TopicService

@Composable
fun ChapterQuestionsScreen(navController: NavController, subjectType: Int, chapter: String) {
    val topics = remember(subjectType, chapter) { TopicService.getTopicsByChapter(subjectType, chapter) }
    ListsPage(navController, chapter) {
        ListsQuestions(topics, "暂无题目") {
            // The chapter is URI-encoded because it is sent as a query value in both catValue and
            // catTitle.
            val c = Uri.encode(chapter)
            navController.navigate("question?practiceType=category&subjectType=$subjectType&catType=chapter&catValue=$c&catTitle=$c")
        }
    }
}
