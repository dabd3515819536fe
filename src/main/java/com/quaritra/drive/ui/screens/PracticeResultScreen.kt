/*
 * Summarizes a finished practice run from values passed in the route: an accuracy headline, then
 * total, right, wrong and elapsed time rows. The retry button pops this page and, for every
 * practice type except "category", opens a fresh question route with the same practiceType and
 * subjectType. The back button only pops.
 */
package com.quaritra.drive.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quaritra.drive.ui.theme.primary
import com.quaritra.drive.ui.theme.textSecondary

@Composable
fun PracticeResultScreen(
    navController: NavController, practiceType: String, subjectType: Int,
    total: Int, correct: Int, wrong: Int, sessionTime: Int
) {
    // Accuracy counts only answered questions, not total, so skipped questions do not lower it.
    // Integer division truncates: 7 right and 3 wrong give 70, and 2 right and 1 wrong give 66.
    // The guard returns 0 when nothing was answered, which avoids dividing by zero.
    val accuracy = if (correct + wrong > 0) correct * 100 / (correct + wrong) else 0
    ListsPage(navController, "练习结果") {
        ListsCard {
            Text(
                text = "$accuracy%",
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                color = primary,
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                text = "正确率",
                modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp),
                color = textSecondary,
                fontSize = 14.sp,
                textAlign = TextAlign.Center
            )
        }
        ListsCard {
            ListsRow("总题数", "$total 题")
            MineRowDivider()
            ListsRow("答对", "$correct 题")
            MineRowDivider()
            ListsRow("答错", "$wrong 题")
            MineRowDivider()
            // Treats sessionTime as seconds. For example, 125 becomes "02:05". Minutes are not
            // capped, so 6000 seconds shows "100:00".
            ListsRow("用时", "%02d:%02d".format(sessionTime / 60, sessionTime % 60))
        }
        ListsButton("再练一次") {
            // The pop runs first, so the new question route is pushed onto the stack beneath this
            // result page rather than on top of it.
            navController.popBackStack()
            // A category's chapter or type does not reach this page, so its own list starts it again.
            if (practiceType != "category") navController.navigate("question?practiceType=$practiceType&subjectType=$subjectType")
        }
        ListsButton("返回") { navController.popBackStack() }
    }
}
