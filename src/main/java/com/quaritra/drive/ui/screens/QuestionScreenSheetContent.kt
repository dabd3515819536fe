/*
 * Renders the answer-progress sheet body and drives navigation for the practice screen by writing
 * straight into the MutableState handles the caller owns, so every change here shows up on the
 * question page itself. The toolbar hands prev/next taps to goToPrev and goToNext, and its middle
 * control only expands the bottom sheet. The clear action wipes stored answers in TopicService,
 * per-question states and saved progress in AnswerStateManager, then resets the shared state to
 * question 0 and reloads it. The number grid snapshots the current question into
 * AnswerStateManager before switching the index, then restores the tapped question from the same
 * store, so saving must come before the index changes.
 */
package com.quaritra.drive.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetScaffoldState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.quaritra.drive.R
import com.quaritra.drive.data.model.TopicForm
import com.quaritra.drive.service.AnswerStateManager
import com.quaritra.drive.service.PracticeProgress
import com.quaritra.drive.service.TopicService
import com.quaritra.drive.ui.theme.primary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 答题页"答题进度"浮层内容：
 *  - 顶部工具栏：上一题（左）/ 累计正确、错误（中）/ 题号进度（中）/ 下一题（右）
 *  - 中部"答题进度"标题 +「清空做题记录」按钮
 *  - 滚动列表：全部题号按钮，每 6 列一行；
 *    当前题高亮，已答题描边显示，未答题以灰色显示。
 */
@Composable
internal fun QuestionScreenSheetContent(
    // 颜色
    dividerColor: Color,

    // 答题参数
    practiceType: String,

    // 可变状态（QuestionScreen 持有 State 的引用，本 composable 直接读写）
    currentIndex: MutableIntState,
    stateKey: String,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    elapsedSeconds: MutableIntState,
    scope: CoroutineScope,
    scaffoldState: BottomSheetScaffoldState,
    uniquePracticeType: String,
    subjectType: Int,
    navController: NavController,
    isLast: Boolean,
    context: Context,

    answerMode: MutableState<Boolean>,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    multiSelected: MutableState<MutableSet<String>>,
    questions: MutableState<List<TopicForm>>,
    collected: MutableState<Boolean>,

    // 颜色
    mainTextColor: Color,
    subTextColor: Color,
    hintTextColor: Color,
    gridBg: Color
) {
    // The sheet takes two thirds of the available height; the toolbar, divider and title row keep
    // their natural size and the LazyColumn's weight(1f) below gets whatever height is left.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.6666667f)
            .navigationBarsPadding()
            .padding(bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 1. 顶部工具栏：上一题 / 累计正确错误 / 题号进度 / 下一题
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 上一题
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable {
                        // Going back needs no answer first, unlike the next button below; goToPrev
                        // gets the whole set of shared states so it can store and restore
                        // per-question state itself.
                        goToPrev(
                            currentIndex = currentIndex,
                            isAnswerMode = answerMode,
                            stateKey = stateKey,
                            selectedAnswer = selectedAnswer,
                            showResult = showResult,
                            isCorrect = isCorrect,
                            correctCount = correctCount,
                            wrongCount = wrongCount,
                            totalTimeSpent = elapsedSeconds,
                            selectedOptions = multiSelected,
                            practiceType = practiceType,
                            questions = questions,
                            isCollected = collected
                        )
                    }
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon is tinted with mainTextColor while the label below uses subTextColor,
                // so the arrow stands out more than its caption.
                Image(
                    painter = painterResource(R.drawable.ic_prev_question),
                    contentDescription = "上一题",
                    modifier = Modifier.size(26.dp),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(mainTextColor)
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "上一题",
                    color = subTextColor,
                    fontSize = 13.sp
                )
            }

            // 累计正确 / 错误
            Column(
                modifier = Modifier.padding(horizontal = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Both counts read intValue from the shared states, so they update whenever
                // goToPrev, goToNext or the clear action change correctCount or wrongCount.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.ic_correct_badge),
                        contentDescription = "正确",
                        modifier = Modifier.size(18.dp),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(modifier = Modifier.width(3.dp))
                    Text(
                        text = "${correctCount.intValue}",
                        color = mainTextColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Spacer(modifier = Modifier.height(6.dp))
                // The wrong-count row mirrors the correct-count row above, with a 6dp gap between
                // them so the two badges stack vertically.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painter = painterResource(R.drawable.ic_wrong_badge),
                        contentDescription = "错误",
                        modifier = Modifier.size(18.dp),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(modifier = Modifier.width(3.dp))
                    Text(
                        text = "${wrongCount.intValue}",
                        color = mainTextColor,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // 题号进度
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .clickable {
                        // expand() on the sheet state is a suspend call, so it runs in the
                        // caller's coroutine scope rather than inside the click handler.
                        scope.launch { scaffoldState.bottomSheetState.expand() }
                    }
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_progress_menu),
                    contentDescription = "答题进度",
                    modifier = Modifier.size(22.dp),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(hintTextColor)
                )
                Spacer(modifier = Modifier.height(2.dp))
                // The index is zero-based but shown one-based, so currentIndex 4 in a 20-question
                // list reads "5/20".
                Text(
                    text = "${currentIndex.intValue + 1}/${questions.value.size}",
                    color = hintTextColor,
                    fontSize = 12.sp
                )
            }

            // 下一题
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable {
                        // 答题模式下未显示结果时不允许切题
                        if (answerMode.value && !showResult.value) {
                            // In answer mode, moving on is blocked until a result is showing;
                            // outside answer mode the check is skipped and goToNext runs at once.
                            Toast.makeText(context, "请先答题", Toast.LENGTH_SHORT).show()
                        } else {
                            // uniquePracticeType is passed as progressPrefix, the same value the
                            // clear action below uses to build its progress key.
                            goToNext(
                                navController = navController,
                                practiceType = practiceType,
                                subjectType = subjectType,
                                isAnswerMode = answerMode,
                                stateKey = stateKey,
                                currentIndex = currentIndex,
                                selectedAnswer = selectedAnswer,
                                showResult = showResult,
                                isCorrect = isCorrect,
                                correctCount = correctCount,
                                wrongCount = wrongCount,
                                elapsedSeconds = elapsedSeconds,
                                progressPrefix = uniquePracticeType,
                                questions = questions,
                                multiSelect = multiSelected,
                                collected = collected,
                                isLast = isLast
                            )
                        }
                    }
                    .padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_next_question),
                    contentDescription = "下一题",
                    modifier = Modifier.size(26.dp),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(mainTextColor)
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "下一题",
                    color = subTextColor,
                    fontSize = 13.sp
                )
            }
        }

        // A hairline divider separates the navigation toolbar from the progress title and number
        // grid.
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)

        Spacer(modifier = Modifier.height(14.dp))

        // 2. "答题进度" 标题 + "清空做题记录"（始终可点击）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the title take all free width, pushing the clear button to the right
            // edge.
            Text(
                text = "答题进度",
                modifier = Modifier.weight(1f),
                color = mainTextColor,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "清空做题记录",
                modifier = Modifier
                    .clip(RoundedCornerShape(4.dp))
                    .clickable {
                        // 不弹窗直接清空
                        val mode = modeOf(practiceType)
                        // The mode from modeOf(practiceType) is used both here and when blanking
                        // each question's answer below, so the service store and the in-memory
                        // TopicForm answers are cleared for the same mode.
                        TopicService.clearPracticeAnswers(subjectType, mode)
                        // States are cleared for as many positions as the current list holds,
                        // matching the indices the grid reads back through
                        // getQuestionAnswerStatus.
                        AnswerStateManager.clearAllQuestionStates(
                            stateKey,
                            questions.value.size
                        )
                        // The key combines uniquePracticeType with subjectType, and a default
                        // PracticeProgress is saved under it to overwrite any earlier progress.
                        val progressKey = AnswerStateManager.generatePracticeProgressKey(
                            uniquePracticeType, subjectType
                        )
                        AnswerStateManager.savePracticeProgress(
                            progressKey,
                            PracticeProgress()
                        )
                        // Counters and index go back to zero; isCorrect and collected are not
                        // reset here but are passed to loadCurrentState below, which receives the
                        // now-zero index.
                        correctCount.intValue = 0
                        wrongCount.intValue = 0
                        currentIndex.intValue = 0
                        selectedAnswer.value = ""
                        // The set is cleared in place, so anyone holding the same set instance
                        // sees it empty without the state value being replaced.
                        multiSelected.value.clear()
                        showResult.value = false
                        // Each TopicForm is mutated in place, setting its answer for the current
                        // mode to an empty string.
                        questions.value.forEach { f ->
                            f.setAnswer(mode, "")
                        }
                        // A copy of the list is written back to the state after the in-place
                        // answer resets on its elements.
                        questions.value = questions.value.toList()
                        // Runs after every reset above, so it loads question 0 from questions
                        // whose answers are already blank.
                        loadCurrentState(
                            practiceType = practiceType,
                            questions = questions,
                            currentIndex = currentIndex,
                            selectedAnswer = selectedAnswer,
                            showResult = showResult,
                            isCorrect = isCorrect,
                            collected = collected
                        )
                        // Clearing happens with no confirmation, and this toast is the only
                        // feedback.
                        Toast.makeText(context, "做题记录已清空", Toast.LENGTH_SHORT).show()

                    }
                    .padding(4.dp),
                color = primary,
                fontSize = 14.sp
            )
        }

        // Same 14dp gap as above the title, spacing the title row evenly between divider and grid.
        Spacer(modifier = Modifier.height(14.dp))

        // 3. 全部题号，每 6 列一行（可滚动）
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(horizontal = 20.dp),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            // Read inside the LazyColumn content, so the grid is rebuilt from the current list
            // size whenever questions changes.
            val total = questions.value.size
            val columns = 6
            // Indices are split into rows of six; with 14 questions the rows are 0–5, 6–11 and
            // 12–13.
            val rows = (0 until total).chunked(columns)
            items(rows) { rowIndexes ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Only selected and showResult from the returned state are used here; the
                    // counters and timer are handed over just because getQuestionState takes them.
                    rowIndexes.forEach { idx ->
                        val state = getQuestionState(
                            practiceType = practiceType,
                            stateKey = stateKey,
                            questionIndex = idx,
                            currentIndex = currentIndex,
                            correctCount = correctCount,
                            wrongCount = wrongCount,
                            elapsedSeconds = elapsedSeconds,
                            questions = questions,
                        )
                        // A cell counts as answered if any one of three sources says so: a
                        // selected option, a visible result, or the answer status stored in
                        // AnswerStateManager.
                        val realAnswered = state.selected.isNotEmpty()
                                || state.showResult
                                || AnswerStateManager.getQuestionAnswerStatus(stateKey, idx)
                        // The when below checks isCurrent first, so the current question is drawn
                        // filled even when it has been answered, and the outline appears only on
                        // other answered cells.
                        val isCurrent = idx == currentIndex.intValue

                        // 当前题：主色实心底 + 白色数字
                        // 已答题：描边 + 主色数字
                        // 未答题：浅灰底 + 灰色数字
                        val (bgColor, fgColor, borderMod) = when {
                            // Plain Modifier means no border for the current cell; its solid
                            // primary background marks it.
                            isCurrent -> Triple(
                                primary,
                                Color.White,
                                Modifier
                            )
                            // Answered cells keep gridBg as background and get a 1dp primary
                            // border whose corners match the 4dp clip.
                            realAnswered -> Triple(
                                gridBg,
                                primary,
                                Modifier.border(
                                    1.dp,
                                    primary,
                                    RoundedCornerShape(4.dp)
                                )
                            )
                            else -> Triple(gridBg, hintTextColor, Modifier)
                        }

                        // Padding comes before height, so the 46dp height, border and background
                        // all sit inside the 4dp/5dp gap between cells; the border is applied
                        // before the clip and background.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 4.dp, vertical = 5.dp)
                                .height(46.dp)
                                .then(borderMod)
                                .clip(RoundedCornerShape(4.dp))
                                .background(bgColor)
                                .clickable {
                                    // 跳转到指定题目（保存当前题状态后切题）
                                    AnswerStateManager.saveQuestionState(
                                        stateKey,
                                        currentIndex.intValue,
                                        AnswerStateManager.QuestionState(
                                            selected = selectedAnswer.value,
                                            showResult = showResult.value,
                                            isCorrect = isCorrect.value,
                                            selectedMultiple = multiSelected.value.toSet(),
                                            correctCount = correctCount.intValue,
                                            wrongCount = wrongCount.intValue,
                                            timeSpent = elapsedSeconds.intValue,
                                            startTime = System.currentTimeMillis(),
                                            isAnswered = selectedAnswer.value.isNotEmpty()
                                        )
                                    )
                                    // The snapshot above copies multiSelected with toSet, so the
                                    // clear() a few steps on leaves the saved copy intact; reading
                                    // right after saving means tapping the current cell restores
                                    // exactly what was just written.
                                    val s = AnswerStateManager.getQuestionState(stateKey, idx)
                                    // The index changes only after the snapshot was stored under
                                    // the old index, so the old question's state is not lost.
                                    currentIndex.intValue = idx
                                    selectedAnswer.value = s.selected
                                    multiSelected.value.clear()
                                    // The tapped question's saved multi-selection is copied into
                                    // the existing set instead of replacing the state value.
                                    multiSelected.value.addAll(s.selectedMultiple)
                                    showResult.value = s.showResult
                                    isCorrect.value = s.isCorrect
                                    // The collect flag comes from the question object itself, not
                                    // from the saved per-question state.
                                    collected.value = questions.value[idx].collect
                                    // The saved state is kept by position; when the list has changed, the
                                    // question's own stored answer is shown instead.
                                    if (s.selected != questions.value[idx].getAnswer(modeOf(practiceType))) {
                                        // loadCurrentState takes no multi-selection state, so the
                                        // set is emptied here before the question is reloaded from
                                        // its stored answer.
                                        multiSelected.value.clear()
                                        // By this point currentIndex already holds idx, so the
                                        // reload targets the tapped question.
                                        loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // The label is the one-based number, bold only for the current
                            // question.
                            Text(
                                text = "${idx + 1}",
                                color = fgColor,
                                fontSize = 15.sp,
                                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium
                            )
                        }
                    }
                    // 不足 6 列用占位填满，保证整齐对齐
                    repeat(columns - rowIndexes.size) {
                        // Each filler takes the same weight as a cell, so a last row of 2
                        // questions gets 4 spacers and its cells keep the width of full rows.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }

    }
}
