/*
 * Shows the outcome of a mock exam built entirely from navigation arguments, with buttons to retry
 * the exam, open the wrong book or return home.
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
import com.quaritra.drive.ui.theme.error
import com.quaritra.drive.ui.theme.primary

@Composable
fun ExamResultScreen(
    navController: NavController, subjectType: Int, score: Int,
    totalQuestions: Int, correctCount: Int, wrongCount: Int, usedTimeMinutes: Int
) {
    // The pass mark is 90: a score of 90 is shown as passed in the primary colour, and 89 as
    // failed in the error colour.
    val passed = score >= 90
    ListsPage(navController, "考试结果") {
        ListsCard {
            Text(
                text = "$score 分",
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                color = if (passed) primary else error,
                fontSize = 44.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Text(
                text = if (passed) "考试合格" else "考试不合格",
                modifier = Modifier.fillMaxWidth().padding(bottom = 20.dp),
                color = if (passed) primary else error,
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
        }
        ListsCard {
            ListsRow("总题数", "$totalQuestions 题")
            MineRowDivider()
            ListsRow("答对", "$correctCount 题")
            MineRowDivider()
            ListsRow("答错", "$wrongCount 题")
            MineRowDivider()
            ListsRow("用时", "$usedTimeMinutes 分钟")
        }
        ListsButton("再考一次") {
            // Popping first removes this result page, so a retry replaces it with a fresh exam
            // instead of stacking it under the new one.
            navController.popBackStack()
            navController.navigate("simulation_exam/$subjectType")
        }
        ListsButton("查看错题") { navController.navigate("wrong_book") }
        // popUpTo home with inclusive set removes the existing home entry and everything above it
        // before the new home is added, so home does not appear twice.
        ListsButton("返回首页") { navController.navigate("home") { popUpTo("home") { inclusive = true } } }
    }
}
