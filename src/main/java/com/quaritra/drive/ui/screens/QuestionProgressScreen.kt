/*
 * Shows how far the current practice run has got: answered, right and wrong counts, plus a
 * six-column grid with one numbered cell per question in
 * SubjectViewModel.currentPracticeQuestions. Each cell is colored green for right, red for wrong
 * or neutral for unanswered, and the cell at currentIndex gets a border. Tapping a cell emits
 * "jump_to_question" with its zero-based index and pops back. The restart button emits
 * "restart_practice" and pops. The grid results are remembered without a key, so they are computed
 * once each time this screen enters composition.
 */
package com.quaritra.drive.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quaritra.drive.ui.theme.elevatedSurface
import com.quaritra.drive.ui.theme.error
import com.quaritra.drive.ui.theme.errorSoft
import com.quaritra.drive.ui.theme.primary
import com.quaritra.drive.ui.theme.textPrimary
import com.quaritra.drive.util.EventBus
import com.quaritra.drive.viewmodel.SubjectViewModel

@Composable
fun QuestionProgressScreen(navController: NavController, practiceType: String, subjectType: Int, currentIndex: Int) {
    // The same mode is passed to getAnswer for every question, so the grid reflects answers stored
    // under this practice type.
    val mode = modeOf(practiceType)
    // Per question: null = not answered, else whether the kept answer is right.
    val results = remember { SubjectViewModel.currentPracticeQuestions.map { q -> q.getAnswer(mode).ifEmpty { null }?.let { q.isCorrectAnswer(it) } } }
    // Unanswered questions are null, so they count as neither right nor wrong. Answered is right +
    // wrong, which can be less than results.size.
    val right = results.count { it == true }
    val wrong = results.count { it == false }
    ListsPage(navController, "答题进度") {
        ListsCard {
            ListsRow("已答", "${right + wrong}/${results.size} 题")
            MineRowDivider()
            ListsRow("答对", "$right 题")
            MineRowDivider()
            ListsRow("答错", "$wrong 题")
        }
        ListsCard {
            // Splits the results into rows of six. The absolute index is rebuilt as r * 6 + c; for
            // example, row 2, column 3 is question index 15, shown as "16".
            results.chunked(6).forEachIndexed { r, row ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // All cells in a row use weight 1, so they share the row width equally.
                    row.forEachIndexed { c, result ->
                        val i = r * 6 + c
                        val shape = RoundedCornerShape(12.dp)
                        Text(
                            text = "${i + 1}",
                            modifier = Modifier
                                .weight(1f)
                                .clip(shape)
                                .background(
                                    when (result) {
                                        true -> Color(0xFFE3F6EA)
                                        false -> errorSoft
                                        null -> elevatedSurface
                                    }
                                )
                                .then(if (i == currentIndex) Modifier.border(2.dp, primary, shape) else Modifier)
                                .clickable {
                                    // Sends the zero-based index i, not the displayed number i +
                                    // 1. The event is emitted before the pop, so it goes out while
                                    // this screen is still on top.
                                    EventBus.emit("jump_to_question", i)
                                    navController.popBackStack()
                                }
                                .padding(vertical = 10.dp),
                            color = when (result) {
                                true -> Color(0xFF2E9D5B)
                                false -> error
                                null -> textPrimary
                            },
                            fontSize = 15.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                    // Pads a short last row so its cells keep the same width as full rows. For
                    // example, 14 questions give rows of 6, 6 and 2, and the last row gets a
                    // spacer of weight 4.
                    if (row.size < 6) Spacer(modifier = Modifier.weight((6 - row.size).toFloat()))
                }
            }
        }
        ListsButton("重新开始") {
            // Emits the event and then pops. The progress screen itself resets nothing.
            EventBus.emit("restart_practice")
            navController.popBackStack()
        }
    }
}
