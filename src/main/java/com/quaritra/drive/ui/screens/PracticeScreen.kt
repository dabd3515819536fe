/*
 * Lists a subject's practice entry points in three cards. The first holds chapters with their
 * question counts, each opening a chapter_questions route. The second holds question types. The
 * third holds preset sets such as undone, random, daily, favorites and wrong answers. Every type
 * or set row goes through the same open lambda, so they all share one question route that differs
 * only in practiceType.
 */
package com.quaritra.drive.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavController
import com.quaritra.drive.service.TopicService
import java.net.URLEncoder

@Composable
fun PracticeScreen(navController: NavController, subjectType: Int) {
    // Keyed on subjectType, so the chapter list is fetched again only when the subject changes,
    // not on each recomposition. Each item destructures into a chapter name and a count.
    val chapters = remember(subjectType) { TopicService.getChapters(subjectType) }
    // Builds the shared question route from a practiceType string and the current subjectType.
    val open = { t: String -> navController.navigate("question?practiceType=$t&subjectType=$subjectType") }
    ListsPage(navController, "专项练习") {
        ListsCard {
            chapters.forEachIndexed { i, (chapter, count) ->
                if (i > 0) MineRowDivider()
                ListsRow(chapter, "$count 题") {
                    // The chapter name is a path segment, so it is URL-encoded. URLEncoder uses
                    // form encoding (spaces become "+"), and the receiving route has to decode it
                    // the same way.
                    navController.navigate("chapter_questions/$subjectType/${URLEncoder.encode(chapter, "UTF-8")}")
                }
            }
        }
        ListsCard {
            // For subject 4 the type rows come from SubjectFourTypeEntries, and this branch adds
            // no divider of its own before the image row.
            if (subjectType == 4) {
                SubjectFourTypeEntries(navController)
            } else {
                // Each of these rows is followed by a divider, including the last one. That
                // divider separates the list from the image row below.
                listOf("单选题" to "single", "多选题" to "multi", "判断题" to "judge").forEach { (title, type) ->
                    ListsRow(title, null) { open(type) }
                    MineRowDivider()
                }
            }
            ListsRow("图片题", null) { open("image") }
        }
        ListsCard {
            listOf(
                "未做题" to "undone", "随机二十题" to "random20", "今日十题" to "daily", "案例二十题" to "case20",
                "我的收藏" to "collect", "我的错题" to "wrong"
            )
                .forEachIndexed { i, (title, type) ->
                    if (i > 0) MineRowDivider()
                    ListsRow(title, null) { open(type) }
                }
        }
    }
}
