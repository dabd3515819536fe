/*
 * Runs a timed mock exam over a paper from SubjectViewModel.getExamTopics and shows one question
 * at a time. A single answers map, keyed by question index, holds committed answers. Single-choice
 * and true/false picks commit on tap, while type-3 questions collect picks in ticked until
 * confirmed. Each commit also goes to TopicService and StudyRecordService. A countdown effect and
 * the hand-in dialog both end in handIn, which scores the paper and replaces this screen with the
 * exam_result route.
 */
package com.quaritra.drive.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quaritra.drive.data.model.PracticeMode
import com.quaritra.drive.service.StudyRecordService
import com.quaritra.drive.service.TopicService
import com.quaritra.drive.ui.theme.accentSoft
import com.quaritra.drive.ui.theme.cardBorder
import com.quaritra.drive.ui.theme.primary
import com.quaritra.drive.ui.theme.textPrimary
import com.quaritra.drive.ui.theme.textSecondary
import com.quaritra.drive.viewmodel.SubjectViewModel
import kotlinx.coroutines.delay

/**
 * 2700 seconds, a 45-minute exam.
 */
private const val EXAM_SECONDS = 45 * 60

@Composable
fun SimulationExamScreen(navController: NavController, subjectType: Int) {
    // Remembered without a key, so the paper stays fixed for the whole session and the empty-paper
    // branch cannot flip partway through.
    val paper = remember { SubjectViewModel.getExamTopics(subjectType) }
    // Returns early with a placeholder. None of the exam state below is created for an empty
    // paper.
    if (paper.isEmpty()) {
        ListsPage(navController, "模拟考试") {
            ListsRow("暂无题目", null)
            ListsButton("返回") { navController.popBackStack() }
        }
        return
    }
    // Zero-based position of the question on screen.
    var index by remember { mutableIntStateOf(0) }
    // Seconds remaining. The countdown effect decrements it.
    var left by remember { mutableIntStateOf(EXAM_SECONDS) }
    var confirm by remember { mutableStateOf(false) }
    // Set by handIn so the result navigation happens only once, even if the timer and the dialog
    // both reach it.
    var handedIn by remember { mutableStateOf(false) }
    // Holds answers that are committed and locked. The map's size is the answered count shown in
    // the dialog.
    val answers = remember { mutableStateMapOf<Int, String>() }
    // Holds unconfirmed picks for the current type-3 question. It is cleared whenever the question
    // changes.
    var ticked by remember { mutableStateOf(setOf<String>()) }
    val handIn = {
        if (!handedIn) {
            handedIn = true
            // An unanswered question is scored with an empty string.
            val correct = paper.indices.count { paper[it].isCorrectAnswer(answers[it] ?: "") }
            // Rounds elapsed seconds up to whole minutes: 61 seconds gives 2, and 0 seconds gives
            // 0.
            val minutes = (EXAM_SECONDS - left + 59) / 60
            // The route carries the subject, an integer percentage, the size, the right count, the
            // wrong count (size - right, which includes unanswered) and minutes. For example, 90
            // right out of 100 sends 90/100/90/10. popUpTo the exam's route pattern with inclusive
            // = true removes this screen, so Back from the result does not reopen the exam.
            navController.navigate("exam_result/$subjectType/${correct * 100 / paper.size}/${paper.size}/$correct/${paper.size - correct}/$minutes") {
                popUpTo("simulation_exam/{subjectType}") { inclusive = true }
            }
        }
    }
    // The Unit key starts the effect once. It ticks every second until left is 0 and then hands in
    // automatically. If the screen leaves composition first, the loop is cancelled with it.
    LaunchedEffect(Unit) {
        while (left > 0) { delay(1000); left-- }
        handIn()
    }
    val topic = paper[index]
    // Null means the current question is still open.
    val answer = answers[index]
    // Stores the answer for the current index, submits it to TopicService under
    // PracticeMode.ORDER, and records whether it was correct. It runs once per question because
    // the options are disabled after that.
    val answerWith = { a: String ->
        answers[index] = a
        TopicService.submitAnswer(topic.id, PracticeMode.ORDER, a)
        StudyRecordService.recordAnswer(topic.isCorrectAnswer(a))
    }
    ListsPage(navController, "模拟考试") {
        ListsCard {
            ListsRow("剩余 %02d:%02d".format(left / 60, left % 60), "${index + 1}/${paper.size}")
        }
        ListsCard {
            Text(
                text = topic.question,
                modifier = Modifier.padding(18.dp),
                color = textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium
            )
            (if (topic.topicType == 1) topic.judgeOptions() else topic.decodedOptions()).forEach { (letter, text) ->
                val chosen = answer?.split(",")?.contains(letter) ?: (letter in ticked)
                val shape = RoundedCornerShape(16.dp)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 10.dp)
                        .clip(shape)
                        .background(if (chosen) accentSoft else Color.Transparent)
                        .border(1.dp, if (chosen) primary else cardBorder, shape)
                        .clickable(enabled = answer == null) {
                            // Type-3 taps toggle a letter in ticked without committing. Any other
                            // type commits the tapped letter at once.
                            if (topic.topicType == 3) ticked = if (letter in ticked) ticked - letter else ticked + letter
                            else answerWith(letter)
                        }
                        .padding(14.dp)
                ) {
                    Text("$letter.  ", color = textSecondary, fontSize = 15.sp)
                    Text(text, color = textPrimary, fontSize = 15.sp)
                }
            }
        }
        // The confirm button appears only for an open type-3 question with at least one pick.
        if (topic.topicType == 3 && answer == null && ticked.isNotEmpty()) {
            // Letters are sorted before joining, so picking C and then A submits "A,C".
            ListsButton("确认") { answerWith(ticked.sorted().joinToString(",")) }
        }
        Row(modifier = Modifier.padding(horizontal = 16.dp)) {
            // Each button moves by its step only when the target index exists, and clears ticked
            // so pending picks do not carry over to another question.
            listOf("上一题" to -1, "下一题" to 1).forEach { (label, step) ->
                Text(
                    text = label,
                    modifier = Modifier
                        .weight(1f)
                        .clickable(enabled = index + step in paper.indices) { index += step; ticked = emptySet() }
                        .padding(vertical = 14.dp),
                    color = if (index + step in paper.indices) primary else textSecondary,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
        // Only opens the dialog; handing in happens through the dialog's confirm button.
        ListsButton("交卷") { confirm = true }
    }
    // The dialog shows how many questions have a committed answer. handIn then scores every
    // question, answered or not.
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("确认交卷") },
            text = { Text("已答 ${answers.size}/${paper.size} 题，交卷后将计算成绩") },
            confirmButton = { TextButton(onClick = { confirm = false; handIn() }) { Text("交卷") } },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("取消") } }
        )
    }
}
