/*
 * Renders the subject-four practice-by-type rows, one each for single choice, multiple choice and
 * true/false. Each row opens the shared question route in category mode, filtered by that type's
 * numeric code.
 */
package com.quaritra.drive.ui.screens

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavController
import com.quaritra.drive.ui.theme.error
import com.quaritra.drive.ui.theme.primary
import com.quaritra.drive.ui.theme.textSecondary

private data class SubjectFourTypeEntry(
    val title: String,
    val desc: String,
    val topicType: Int,
    val accent: Color,
)

/** 科目四按题型练习:单选、多选、判断,各自打开该题型的分类练习。 */
@Composable
internal fun SubjectFourTypeEntries(navController: NavController) {
    listOf(
        SubjectFourTypeEntry("单选题", "四选一", 2, primary),
        SubjectFourTypeEntry("多选题", "选出全部正确项", 3, error),
        SubjectFourTypeEntry("判断题", "正确或错误", 1, textSecondary),
    ).forEach { e ->
        ListsRow(e.title, e.desc) {
            // The title is URI-encoded because it is Chinese text placed in a query string; for
            // example, 判断题 sends catValue=1.
            navController.navigate(
                "question?practiceType=category&subjectType=4&catType=type&catValue=${e.topicType}&catTitle=${Uri.encode(e.title)}"
            )
        }
        // A divider follows every row, the last one included.
        MineRowDivider()
    }
}
