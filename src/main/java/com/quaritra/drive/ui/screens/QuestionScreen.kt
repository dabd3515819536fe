/*
 * Runs one practice session in Compose. It loads a question list for a practice type, shows one
 * question at a time in answer or memorise mode, counts right and wrong answers, runs a timer, and
 * saves the position, the per-question state and the overall progress. All screen state lives in
 * MutableState holders created in QuestionScreen. These are passed by reference to top-level
 * helpers, which change them directly so the UI recomposes. After the index moves, the code calls
 * loadCurrentState, which rebuilds the shown answer from the answer stored on the TopicForm for
 * the current PracticeMode. Results go out through AnswerStateManager, TopicService,
 * StudyRecordService and EventBus. Leaving goes through exitToResult, which saves before it
 * navigates to the result route.
 */
package com.quaritra.drive.ui.screens

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetScaffold
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberBottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import com.quaritra.drive.R
import com.quaritra.drive.data.model.PracticeMode
import com.quaritra.drive.data.model.TopicForm
import com.quaritra.drive.service.AnswerState
import com.quaritra.drive.service.AnswerStateManager
import com.quaritra.drive.service.PracticeProgress
import com.quaritra.drive.service.PracticeProgressStats
import com.quaritra.drive.service.StudyRecordService
import com.quaritra.drive.service.TopicService
import com.quaritra.drive.ui.theme.CardSurface
import com.quaritra.drive.ui.theme.ElevatedSurface
import com.quaritra.drive.ui.theme.EyeCardSurface
import com.quaritra.drive.ui.theme.EyePageBackground
import com.quaritra.drive.ui.theme.GradientEnd
import com.quaritra.drive.ui.theme.GradientStart
import com.quaritra.drive.ui.theme.NightCardSurface
import com.quaritra.drive.ui.theme.NightPageBackground
import com.quaritra.drive.ui.theme.OnPrimary
import com.quaritra.drive.ui.theme.PageBackground
import com.quaritra.drive.ui.theme.Primary
import com.quaritra.drive.ui.theme.TextSecondary
import com.quaritra.drive.ui.theme.accentSoft
import com.quaritra.drive.ui.theme.cardBorder
import com.quaritra.drive.ui.theme.cardSurface
import com.quaritra.drive.ui.theme.divider
import com.quaritra.drive.ui.theme.elevatedSurface
import com.quaritra.drive.ui.theme.primary
import com.quaritra.drive.ui.theme.textHint
import com.quaritra.drive.ui.theme.textPrimary
import com.quaritra.drive.ui.theme.textSecondary
import com.quaritra.drive.util.EventBus
import com.quaritra.drive.util.Prefs
import com.quaritra.drive.viewmodel.SubjectViewModel
import java.util.Calendar
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ── Main Screen ──

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuestionScreen(
    navController: NavController, practiceType: String, subjectType: Int,
    catType: String = "", catValue: String = "", catTitle: String = ""
) {
    val context = LocalContext.current
    // The scope belongs to this composition. The delayed auto-advance launched by submitAnswer
    // runs in it, so a pending advance is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // 优先使用 ViewModel 共享状态，回退到自加载
    val questions = remember { mutableStateOf(emptyList<TopicForm>()) }
    // Starts true so the first frame shows the spinner. It also keeps the event listeners below
    // from being registered until the list is ready, because that DisposableEffect is keyed on
    // this value.
    val loading = remember { mutableStateOf(true) }
    // The index, both counters, the timer and the initialized flag use rememberSaveable and
    // survive recreation. The question list and the per-question UI state use plain remember and
    // are rebuilt. That split is why the load effect branches on initialized.
    val currentIndex = rememberSaveable { mutableIntStateOf(0) }
    val correctCount = rememberSaveable { mutableIntStateOf(0) }
    val wrongCount = rememberSaveable { mutableIntStateOf(0) }
    val elapsedSeconds = rememberSaveable { mutableIntStateOf(0) }
    // Becomes true after the first load. When the screen is recreated with saved state, the load
    // effect reuses SubjectViewModel.currentPracticeQuestions instead of loading and shuffling
    // again, so the restored index still points at the same question.
    val initialized = rememberSaveable { mutableStateOf(false) }
    // 本题之前选中的答案，每次切题重新加载保存值
    val selectedAnswer = remember { mutableStateOf("") }
    // True once the current question holds an answer in this mode. While it is true, option taps
    // are ignored, and the next/finish button and the analysis are shown.
    val showResult = remember { mutableStateOf(false) }
    // Set by submitAnswer and loadCurrentState from TopicForm.isCorrectAnswer.
    val isCorrect = remember { mutableStateOf(false) }
    // True means answer mode; false means memorise mode, which shows the standard answer and makes
    // option taps do nothing. It also decides whether exit and jump paths call saveCurrentState.
    // onDispose turns it into 0 or 1.
    val answerMode = remember { mutableStateOf(true) }
    // 多选中间状态：用户点选但未提交的选项集合
    val multiSelected = remember { mutableStateOf<MutableSet<String>>(mutableSetOf()) }
    // Mirrors topic.isCollect for the current question. loadCurrentState refreshes it on every
    // question change, and the star toggles it.
    val collected = remember { mutableStateOf(false) }
    val showQuestionList = remember { mutableStateOf(false) }
    // Shown by the first load only when a usable saved index exists; pendingContinueIndex holds
    // that index until the user picks continue or restart.
    val showContinueDialog = remember { mutableStateOf(false) }
    val showSettingsDialog = remember { mutableStateOf(false) }
    val pendingContinueIndex = remember { mutableIntStateOf(0) }

    // 设置项（Prefs 持久化）
    val autoNext = remember { mutableStateOf(Prefs.getBoolean("setting_auto_next", false)) }
    // Range 0..100, set by the slider. At the default 50 the question text is 13 + 50/100*10 =
    // 18sp with a line height of 22 + 50/100*16 = 30sp.
    val fontScale = remember { mutableStateOf(Prefs.getInt("setting_font_scale", 50)) }
    val themeName = remember { mutableStateOf(Prefs.getString("setting_theme", "standard")) }
    // 主题色变量（根据 themeName 刷新）
    val isNight = themeName.value == "night"
    val isEye = themeName.value == "eye"
    val pageBg = when { isEye -> EyePageBackground; isNight -> NightPageBackground; else -> PageBackground }
    val cardSurface = when { isEye -> EyeCardSurface; isNight -> NightCardSurface; else -> CardSurface }
    // Unlike pageBg and cardSurface, the grid colour does not follow the chosen theme.
    val gridBg = ElevatedSurface

    // Shared with the sheet content, which receives it along with scope.
    val sheetState = rememberBottomSheetScaffoldState()

    // Category practice appends catValue, so each chapter or type keeps its own state and progress
    // key; for example catValue "3" gives "category/3". Every other type uses practiceType
    // unchanged. This value is what the helpers receive as progressPrefix or progressType.
    val effectiveType = if (practiceType == "category") "$practiceType/$catValue" else practiceType
    // Key for the saved position and the per-question states. It is derived from effectiveType and
    // subjectType, so different categories and subjects never share it.
    val stateKey = AnswerStateManager.generatePracticeStateKey(effectiveType, subjectType)

    // 系统返回与左上角返回一致：跳到结果页
    BackHandler {
        // Any practice type with a non-empty list goes to the result page here, even with no
        // answers given; an empty list just pops back.
        exitToResult(
            navController, practiceType, subjectType,
            questions, answerMode, stateKey,
            currentIndex, selectedAnswer, showResult, isCorrect,
            correctCount, wrongCount, elapsedSeconds, effectiveType
        )
    }

    // Keyed on Unit, so it runs once each time the screen enters composition, including after
    // recreation.
    LaunchedEffect(Unit) {
        // Restored screen: the index and counters already came back through rememberSaveable, so
        // no continue dialog is offered.
        if (initialized.value) {
            // 已初始化过，直接用 ViewModel 的数据
            if (SubjectViewModel.currentPracticeQuestions.isNotEmpty()) {
                questions.value = SubjectViewModel.currentPracticeQuestions
            } else {
                // ViewModel 数据为空时重新加载
                val loaded = loadQuestions(practiceType, subjectType, catType, catValue)
                // This reload path trims with a plain shuffle. The first-load path below instead
                // keeps answered questions first.
                val limit = questionLimitFor(practiceType)
                questions.value = if (limit > 0 && loaded.size > limit) loaded.shuffled().take(limit) else loaded
                SubjectViewModel.currentPracticeQuestions = questions.value
            }
            loading.value = false
            // Rebuilds the selected answer and result for the restored index. Those holders use
            // plain remember and were reset to their defaults.
            loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
            return@LaunchedEffect
        }
        // From here on, a recreated screen takes the restored branch above.
        initialized.value = true

        val loaded = loadQuestions(practiceType, subjectType, catType, catValue)
        // 限制题量：getAnswer 非空的题排在前面，其余题随机补足
        val limit = questionLimitFor(practiceType)
        // Example with limit 100 and 250 loaded questions, 30 of them answered in this mode: the
        // 30 answered come first in their loaded order, followed by 70 random picks from the 220
        // unanswered. If more than the limit are answered, only the first limit of them are kept.
        // A limit of -1 keeps the whole list.
        questions.value = if (limit > 0 && loaded.size > limit) {
            val pm = modeOf(practiceType)
            val firstGroup = loaded.filter { it.getAnswer(pm).isNotEmpty() }
            val rest = loaded.filter { it.getAnswer(pm).isEmpty() }
            (firstGroup + rest.shuffled()).take(limit)
        } else {
            loaded
        }
        // Stored so the restored branch above can reuse the exact same order and subset after
        // recreation.
        SubjectViewModel.currentPracticeQuestions = questions.value
        loading.value = false

        // An empty list skips the dialog; the empty-state UI below handles it.
        if (questions.value.isNotEmpty()) {
            // A saved index is offered only when it is between 1 and size-1. With 20 questions, a
            // saved 5 asks to continue at question 6. A saved 0, or a saved 20 after the list
            // shrank, starts at the first question without asking.
            val saved = AnswerStateManager.checkContinuePractice(stateKey)
            if (saved != null && saved > 0 && saved < questions.value.size) {
                pendingContinueIndex.intValue = saved
                showContinueDialog.value = true
            } else {
                currentIndex.intValue = 0
                loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
            }
        }
    }

    // 尚未计入学习时长的秒数
    val unflushedSec = remember { mutableIntStateOf(0) }

    // Timer
    LaunchedEffect(Unit) {
        // Ticks once a second for as long as the effect's coroutine lives. Every 60 accumulated
        // seconds one study minute is added and the carry resets, so 150 seconds adds 2 minutes
        // and leaves 30 carried. The ticking continues while dialogs are open.
        while (true) { delay(1000L); elapsedSeconds.intValue++; unflushedSec.intValue++
            // Flush per-minute if >= 60 seconds accumulated
            if (unflushedSec.intValue >= 60) { StudyRecordService.addSessionMinutes(1); unflushedSec.intValue = 0 }
        }
    }

    // Cleanup on dispose — 自动保存当前位置，下次进来可"继续练习"
    DisposableEffect(Unit) {
        // Saves the position, the whole list and the current flags on every dispose, so leaving by
        // any route can be resumed later through checkContinuePractice.
        onDispose {
            val qs = questions.value
            if (qs.isNotEmpty()) {
                val am = answerMode.value
                // 0 in answer mode and 1 in memorise mode.
                val ts = if (am) 0 else 1
                AnswerStateManager.savePracticeState(
                    stateKey, currentIndex.value, qs, am, ts,
                    showResult.value, isCorrect.value, collected.value, elapsedSeconds.value, subjectType
                )
            }
        }
    }

    // Listens for jumps / restarts from the answer-progress screen once the questions are loaded.
    DisposableEffect(loading.value) {
        // While loading, this registers nothing and only returns an empty onDispose. When loading
        // flips to false, the effect re-runs and registers the listeners. The result it returns
        // removes them when the key changes again or the screen leaves.
        if (loading.value) onDispose {} else registerQuestionEvents(questions, answerMode, stateKey, currentIndex,
            selectedAnswer, showResult, isCorrect, correctCount, wrongCount, elapsedSeconds, multiSelected,
            practiceType, collected, subjectType, effectiveType, catType, catValue, showContinueDialog)
    }

    // Loading
    if (loading.value) {
        // Nothing below runs until loading finishes, so the later code can index into the list.
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = Primary) }
        return
    }

    // Empty list: this shows a message and a back button that pops without saving anything.
    if (questions.value.isEmpty()) {
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("暂无题目", color = TextSecondary, fontSize = 16.sp)
                Spacer(Modifier.height(12.dp))
                Button(onClick = { navController.popBackStack() }) { Text("返回") }
            }
        }
        return
    }

    // currentIndex must be inside the list here. The helpers that move it check their bounds
    // first: jumps check indices, continue uses coerceIn, next runs only when not on the last
    // question, and previous runs only above 0.
    val topic = questions.value[currentIndex.intValue]
    // topicType 3 is multiple choice and 1 is true/false; any other value is treated as single
    // choice.
    val isMulti = topic.topicType == 3
    val isJudge = topic.topicType == 1
    // True/false questions take their options from judgeOptions; all others use decodedOptions.
    val options = if (isJudge) topic.judgeOptions() else topic.decodedOptions()
    val isLast = currentIndex.intValue == questions.value.size - 1
    // Shown as-is in memorise mode. The option rows split it on commas to find the correct
    // letters.
    val standardAns = topic.decodedStandardAnswer()
    val typeLabel = when { isMulti -> "多选"; isJudge -> "判断"; else -> "单选" }

    BottomSheetScaffold(
        sheetContent = {
            // ── 底部操作栏（进度 / 下一题 / 完成） ──
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The counter is 1-based, so index 4 of 20 shows "5/20". Tapping it opens the
                    // progress route with the current index. Jumps and restarts chosen there come
                    // back through the EventBus listeners.
                    Text("${currentIndex.intValue + 1}/${questions.value.size}", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { navController.navigate("question_progress/$practiceType/$subjectType/${currentIndex.intValue}") })
                    Spacer(Modifier.weight(1f))
                    Text("答对 ${correctCount.intValue}  答错 ${wrongCount.intValue}", color = textSecondary, fontSize = 13.sp)
                }
                Spacer(Modifier.height(10.dp))
                // This button appears only after a result is shown. On the last question it exits
                // to the result page; otherwise it advances and reloads the state. multiSelected
                // is cleared first so multi-choice picks do not carry over. There is no save step
                // here because submitAnswer already saved the answer.
                if (showResult.value) {
                    Button(
                        onClick = {
                            multiSelected.value = mutableSetOf()
                            if (isLast) {
                                exitToResult(navController, practiceType, subjectType,
                                    questions, answerMode, stateKey, currentIndex, selectedAnswer,
                                    showResult, isCorrect, correctCount, wrongCount, elapsedSeconds, effectiveType)
                            } else {
                                currentIndex.intValue++
                                loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Primary)
                    ) { Text(if (isLast) "完成" else "下一题", color = OnPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                }
            }
            QuestionScreenSheetContent(divider, practiceType, currentIndex, stateKey, correctCount, wrongCount, elapsedSeconds,
                scope, sheetState, effectiveType, subjectType, navController, isLast, context, answerMode, selectedAnswer,
                showResult, isCorrect, multiSelected, questions, collected, textPrimary, textSecondary, textHint, gridBg)
        },
        scaffoldState = sheetState,
        sheetPeekHeight = 96.dp,
        sheetShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        sheetContainerColor = pageBg,
        sheetShadowElevation = 12.dp,
        sheetDragHandle = null
    ) { innerPadding ->
        Column(Modifier.fillMaxSize().background(pageBg).padding(bottom = innerPadding.calculateBottomPadding())) {
            // Header row: back arrow, the answer/memorise toggle centred between two weighted
            // spacers, and the settings gear.
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 返回 — 直接跳到结果页
                Text("‹", color = textPrimary, fontSize = 32.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.size(42.dp)
                        .clickable {
                                // Does the same as the system back handler, so both ways out reach
                                // the result page.
                                exitToResult(
                                navController,
                                practiceType, subjectType,
                                questions, answerMode, stateKey,
                                currentIndex, selectedAnswer, showResult, isCorrect,
                                correctCount, wrongCount, elapsedSeconds, effectiveType
                            )}
                )
                // 答题 / 背题 toggle (居中)
                Spacer(Modifier.weight(1f))
                // Switching mode does not reset the current answer or the counters. It changes
                // only what is drawn, whether taps act, and whether the exit paths call
                // saveCurrentState.
                Box(
                    Modifier.clip(RoundedCornerShape(24.dp))
                        .border(1.5.dp, Primary, RoundedCornerShape(24.dp))
                        .background(cardSurface)
                ) {
                    Row {
                        Box(
                            Modifier.clip(RoundedCornerShape(topStart = 22.dp, bottomStart = 22.dp))
                                .background(if (answerMode.value) Brush.linearGradient(listOf(GradientStart, GradientEnd)) else SolidColor(cardSurface))
                                .clickable { answerMode.value = true }
                                .padding(horizontal = 32.dp, vertical = 9.dp),
                            Alignment.Center
                        ) {
                            Text("答题",
                                color = if (answerMode.value) OnPrimary else Primary,
                                fontSize = 16.sp, fontWeight = FontWeight.Bold
                            )
                        }
                        Box(
                            Modifier.clip(RoundedCornerShape(topEnd = 22.dp, bottomEnd = 22.dp))
                                .background(if (!answerMode.value) Brush.linearGradient(listOf(GradientStart, GradientEnd)) else SolidColor(cardSurface))
                                .clickable { answerMode.value = false }
                                .padding(horizontal = 32.dp, vertical = 9.dp),
                            Alignment.Center
                        ) {
                            Text("背题",
                                color = if (!answerMode.value) OnPrimary else Primary,
                                fontSize = 16.sp, fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                // 设置齿轮 — 打开设置弹窗
                Image(
                    painterResource(R.drawable.ic_setting),
                    contentDescription = "设置",
                    colorFilter = ColorFilter.tint(textPrimary),
                    modifier = Modifier.size(26.dp).clip(RoundedCornerShape(13.dp))
                        .clickable { showSettingsDialog.value = true }
                        .padding(3.dp)
                )
            }
            Spacer(Modifier.height(8.dp))
            // A single item holds the whole question card, so the stem, options, analysis and star
            // scroll as one block above the sheet.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 20.dp)
            ) {
                item {
                    Column(Modifier.fillMaxWidth()) {
                        // ── 题干 ──
                        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(elevatedSurface).padding(16.dp)) {
                            // 题型 + 标准答案（背题模式显示）
                            Text(
                                text = typeLabel,
                                color = OnPrimary,
                                fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                modifier = Modifier.clip(RoundedCornerShape(4.dp))
                                    .background(Primary).padding(horizontal = 10.dp, vertical = 3.dp)
                            )
                            // Memorise mode shows the standard answer text above the stem before
                            // any answer is given.
                            if (!answerMode.value) {
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    text = standardAns,
                                    color = Primary, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Primary.copy(alpha = 0.12f)).padding(horizontal = 10.dp, vertical = 4.dp)
                                )
                            }
                            Spacer(Modifier.height(10.dp))
                            // Font size and line height grow linearly with the slider. At 0 they
                            // are 13sp and 22sp; at 100 they are 23sp and 38sp.
                            Text(
                                text = topic.question,
                                color = textPrimary,
                                fontSize = ((13 + fontScale.value / 100f * 10).sp),
                                lineHeight = (22 + fontScale.value / 100f * 16).sp,
                                fontWeight = FontWeight.Medium
                            )
                        }

                        // ── 选项 ──
                        options.forEach { (letter, content) ->
                            val correctSet = standardAns.split(",").map { it.trim() }.toSet()
                            // Split on "," without trimming. Submitted multi-choice answers are
                            // joined with no spaces, so "A,C" gives {"A","C"}. An empty answer
                            // gives {""}, which matches no option letter.
                            val chosenSet = selectedAnswer.value.split(",").toSet()

                            // After a result, correct letters are tinted and wrongly chosen
                            // letters turn red. With standard answer "A,C" and chosen "A,B", rows
                            // A and C are tinted and row B is red. Before a result, only pending
                            // multi-choice picks are tinted.
                            fun rowBg(): Color {
                                if (showResult.value) {
                                    return when {
                                        letter in correctSet -> Primary.copy(alpha = 0.15f)
                                        letter in chosenSet -> Color.Red.copy(alpha = 0.10f)
                                        else -> elevatedSurface
                                    }
                                }
                                if (isMulti) {
                                    return if (letter in multiSelected.value) Primary.copy(alpha = 0.15f)
                                    else elevatedSurface
                                }
                                return elevatedSurface
                            }

                            // The letter badge is filled for correct letters after a result, for
                            // letters in the saved answer, and for pending multi-choice picks.
                            val marked = (showResult.value && letter in correctSet) || letter in chosenSet || (isMulti && letter in multiSelected.value)

                            Spacer(Modifier.height(10.dp))
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(rowBg()).clickable {
                                    // Taps do nothing once a result is shown, and nothing in
                                    // memorise mode. For single choice and true/false, the first
                                    // tap in answer mode submits right away.
                                    if (showResult.value) return@clickable
                                    if (answerMode.value) {
                                        if (isMulti) {
                                            // A new set is assigned on each toggle so the state
                                            // object changes and the rows recompose. Changing the
                                            // existing set in place would not signal the change.
                                            multiSelected.value = (if (letter in multiSelected.value) multiSelected.value - letter else multiSelected.value + letter).toMutableSet()
                                        } else {
                                            selectedAnswer.value = letter
                                            // submitAnswer checks, counts, records and saves the answer,
                                            // and auto-advances on a correct one that is not the last.
                                            submitAnswer(practiceType, subjectType, scope, selectedAnswer, questions, currentIndex, showResult, isCorrect,
                                                correctCount, wrongCount, stateKey, elapsedSeconds, effectiveType, autoNext, answerMode, multiSelected, collected)
                                        }
                                    }
                                }.padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(Modifier.size(22.dp).clip(RoundedCornerShape(11.dp)).background(
                                    if (marked) Primary else textSecondary.copy(alpha = 0.2f)
                                ), Alignment.Center) {
                                    Text(
                                        text = letter,
                                        color = if (marked) OnPrimary else textSecondary,
                                        fontSize = 9.sp, fontWeight = FontWeight.Bold
                                    )
                                }
                                Spacer(Modifier.width(10.dp))
                                // Option text scales less steeply than the stem. At 50 it is 13 +
                                // 3.5 = 16.5sp with a line height of 27.5sp.
                                Text(content, color = textPrimary, fontSize = (13 + fontScale.value / 100f * 7).sp,
                                    lineHeight = (22 + fontScale.value / 100f * 11).sp, modifier = Modifier.weight(1f))
                            }
                        }

                        // 多选提交按钮
                        if (isMulti && answerMode.value && !showResult.value) {
                            Spacer(Modifier.height(10.dp))
                            Button(
                                onClick = {
                                    if (multiSelected.value.isNotEmpty()) {
                                        // Letters are sorted and joined with "," and no spaces, so
                                        // picking C then A gives "A,C". submitAnswer checks it with
                                        // `isCorrectAnswer`, counts, records and saves it.
                                        selectedAnswer.value = multiSelected.value.sorted().joinToString(",")
                                        submitAnswer(practiceType, subjectType, scope, selectedAnswer, questions, currentIndex, showResult, isCorrect,
                                            correctCount, wrongCount, stateKey, elapsedSeconds, effectiveType, autoNext, answerMode, multiSelected, collected)
                                    }
                                },
                                enabled = multiSelected.value.isNotEmpty(),
                                modifier = Modifier.fillMaxWidth().height(48.dp),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Primary, disabledContainerColor = elevatedSurface)
                            ) { Text(if (multiSelected.value.isNotEmpty()) "提交 (${multiSelected.value.size}项)" else "请选择", color = OnPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
                        }

                        // 解析
                        if (showResult.value && topic.analysis.isNotEmpty()) {
                            Spacer(Modifier.height(10.dp))
                            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(elevatedSurface).padding(14.dp)) {
                                Text("答案解析", color = Primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                Spacer(Modifier.height(6.dp))
                                Text(topic.analysis, color = textSecondary, fontSize = (13 + fontScale.value / 100f * 7).sp, lineHeight = (22 + fontScale.value / 100f * 11).sp)
                            }
                        }

                        // 收藏
                        Spacer(Modifier.height(10.dp))
                        // The star is shown in both modes and whether or not a result is showing.
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                            // A tap flips the state and saves it at once (DB and the question), so a
                            // question left with "next" still reaches the favourites.
                            Text(if (collected.value) "★" else "☆", color = if (collected.value) Primary else textSecondary, fontSize = 22.sp,
                                modifier = Modifier.clickable { collected.value = !collected.value
                                    topic.isCollect = if (collected.value) 1 else 0; TopicService.setCollect(topic.id, collected.value) })
                        }
                    }
                }
            }
        }
    }

    // ── 继续上次练习弹窗 ──
    if (showContinueDialog.value) {
        // Tapping outside closes the dialog and loads the state at the current index, which is 0
        // here, without restoring the saved counters. "继续" restores the index and counters; "重新开始"
        // clears the saved answers and reloads the list.
        AlertDialog(
            onDismissRequest = { showContinueDialog.value = false
                loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected) },
            confirmButton = {
                TextButton(onClick = {
                    continuePractice(effectiveType, subjectType,
                        pendingContinueIndex, questions, currentIndex,
                        correctCount, wrongCount, elapsedSeconds, showContinueDialog,
                        practiceType, selectedAnswer, showResult, isCorrect, collected)
                }) { Text("继续") }
            },
            dismissButton = {
                TextButton(onClick = {
                    restartPractice(subjectType, practiceType, stateKey, effectiveType, catType, catValue,
                        questions, currentIndex, selectedAnswer, multiSelected, showResult, isCorrect,
                        correctCount, wrongCount, elapsedSeconds, showContinueDialog, collected)
                }) { Text("重新开始") }
            },
            title = { Text("继续练习") },
            text = { Text("检测到您上次练习到第${pendingContinueIndex.intValue + 1}题，是否继续上次的练习？") }
        )
    }

    // ── 题目列表弹窗 ──
    if (showQuestionList.value) {
        // Each number jumps straight to that question and reloads its stored state. It does not
        // call saveCurrentState first, unlike the EventBus jump listener.
        AlertDialog(
            onDismissRequest = { showQuestionList.value = false },
            confirmButton = { TextButton(onClick = { showQuestionList.value = false }) { Text("关闭") } },
            title = { Text("题目列表") },
            text = {
                LazyColumn(modifier = Modifier.height(400.dp)) {
                    items(questions.value.indices.toList()) { idx ->
                        Text(
                            text = "${idx + 1}",
                            modifier = Modifier
                                .size(40.dp)
                                .padding(4.dp)
                                .background(
                                    when {
                                        // The current question's number is filled with Primary;
                                        // all others use the grid colour.
                                        idx == currentIndex.intValue -> Primary
                                        else -> gridBg
                                    },
                                    CircleShape
                                )
                                .clickable {
                                    currentIndex.intValue = idx
                                    loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
                                    showQuestionList.value = false
                                }
                                .wrapContentSize(Alignment.Center)
                        )
                    }
                }
            }
        )
    }

    // ── 设置弹窗（卡片居中） ──
    if (showSettingsDialog.value) {
        // usePlatformDefaultWidth is false so that the 0.86 width fraction below is measured
        // against the screen rather than the platform's default dialog width.
        Dialog(
            onDismissRequest = { showSettingsDialog.value = false },
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Box(
                Modifier
                    .fillMaxWidth(0.86f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(cardSurface)
            ) {
                Column(Modifier.padding(horizontal = 24.dp, vertical = 20.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("设置", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text("×", color = textHint, fontSize = 24.sp, textAlign = TextAlign.Center,
                            modifier = Modifier.size(36.dp).clickable { showSettingsDialog.value = false })
                    }
                    Spacer(Modifier.height(18.dp))

                    // 自动跳转开关（开/关）
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("答对自动跳转下一题", color = textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        // The switch writes to Prefs immediately. The new value takes effect on
                        // the next correct submit, because submitAnswer reads it at that time.
                        Switch(
                            checked = autoNext.value,
                            onCheckedChange = {
                                autoNext.value = it
                                Prefs.putBoolean("setting_auto_next", it)
                            },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = Primary
                            )
                        )
                    }

                    Spacer(Modifier.height(12.dp))
                    Text("字号调节", color = textPrimary, fontSize = 15.sp)
                    Spacer(Modifier.height(4.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("A", color = textHint, fontSize = 12.sp)
                        // Every drag step writes to Prefs. toInt truncates, so a thumb at 49.7
                        // stores 49.
                        Slider(
                            value = fontScale.value.toFloat(),
                            onValueChange = {
                                fontScale.value = it.toInt()
                                Prefs.putInt("setting_font_scale", fontScale.value)
                            },
                            valueRange = 0f..100f,
                            colors = SliderDefaults.colors(
                                thumbColor = Primary,
                                activeTrackColor = Primary
                            ),
                            modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
                        )
                        Text("A", color = textHint, fontSize = 18.sp)
                    }

                    Spacer(Modifier.height(12.dp))
                    Text("主题选择", color = textPrimary, fontSize = 15.sp)
                    Spacer(Modifier.height(10.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        // Each chip persists its own value. The page colours recompute from
                        // themeName on the next recomposition.
                        ThemeChip("标准", "standard", themeName.value, {
                            themeName.value = it; Prefs.putString("setting_theme", it)
                        }, Modifier.weight(1f))
                        Spacer(Modifier.width(10.dp))
                        ThemeChip("护眼", "eye", themeName.value, {
                            themeName.value = it; Prefs.putString("setting_theme", it)
                        }, Modifier.weight(1f))
                        Spacer(Modifier.width(10.dp))
                        ThemeChip("夜间", "night", themeName.value, {
                            themeName.value = it; Prefs.putString("setting_theme", it)
                        }, Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

// ─── 状态提取辅助函数 ─────────────────────────────
private fun MutableState<List<TopicForm>>.questions(): List<TopicForm> = value

/**
 * All four getters read intValue, so the name only marks which counter the caller means.
 */
private fun MutableIntState.currentIndex(): Int = intValue
private fun MutableIntState.correctCount(): Int = intValue
private fun MutableIntState.wrongCount(): Int = intValue
private fun MutableIntState.elapsedSeconds(): Int = intValue

/**
 * As with the getters, each setter only writes intValue; the name marks which counter is meant.
 */
private fun MutableIntState.setCurrentIndex(value: Int) { intValue = value }
private fun MutableIntState.setCorrectCount(value: Int) { intValue = value }
private fun MutableIntState.setWrongCount(value: Int) { intValue = value }

private fun MutableState<String>.selectedAnswer(): String = value
private fun MutableState<String>.setSelectedAnswer(v: String) { value = v }

/**
 * The Boolean accessors below all read or write value; their names only mark which flag the caller
 * is handling.
 */
private fun MutableState<Boolean>.isShowingResult(): Boolean = value
private fun MutableState<Boolean>.setShowingResult(v: Boolean) { value = v }

private fun MutableState<Boolean>.correctFlag(): Boolean = value
private fun MutableState<Boolean>.setCorrect(v: Boolean) { value = v }

private fun MutableState<MutableSet<String>>.multiSelected(): MutableSet<String> = value
private fun MutableState<Boolean>.isAnswerMode(): Boolean = value

private fun MutableState<Boolean>.setCollected(v: Boolean) { value = v }

private fun MutableState<Boolean>.isAutoAdvance(): Boolean = value

// ─── 核心逻辑函数 ─────────────────────────────

fun loadCurrentState(
    practiceType: String,
    questions: MutableState<List<TopicForm>>,
    currentIndex: MutableIntState,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    collected: MutableState<Boolean>
) {
    // An empty list returns without touching any state.
    if (questions.questions().isEmpty()) return
    val question = questions.questions()[currentIndex.currentIndex()]
    // Answers are stored per PracticeMode, so types that map to the same mode share them. For
    // example, "daily" and "single" both map to ORDER, so an answer given in one shows as answered
    // in the other and in order practice.
    val existingAnswer = question.getAnswer(modeOf(practiceType))
    // A stored answer puts the question straight into the result view. Without one, the answer and
    // result are cleared and isCorrect keeps its previous value, which is not shown while
    // showResult is false.
    if (existingAnswer.isNotEmpty()) {
        selectedAnswer.setSelectedAnswer(existingAnswer)
        showResult.setShowingResult(true)
        isCorrect.setCorrect(question.isCorrectAnswer(existingAnswer))
    } else {
        selectedAnswer.setSelectedAnswer("")
        showResult.setShowingResult(false)
    }
    // Refreshed from the TopicForm so the star matches the question now shown.
    collected.setCollected(question.isCollect == 1)
}

// The saved state of one question; an answer already held in this mode is shown as answered.
fun getQuestionState(
    practiceType: String, stateKey: String, questionIndex: Int, currentIndex: MutableIntState, correctCount: MutableIntState,
    wrongCount: MutableIntState, elapsedSeconds: MutableIntState, questions: MutableState<List<TopicForm>>
): AnswerStateManager.QuestionState {
    // Starts from the state AnswerStateManager holds for that index. An index outside the list
    // returns it unchanged.
    val saved = AnswerStateManager.getQuestionState(stateKey, questionIndex)
    val question = questions.value.getOrNull(questionIndex) ?: return saved
    val answer = question.getAnswer(modeOf(practiceType))
    if (answer.isEmpty()) return saved
    // A non-empty answer on the TopicForm for this mode overrides the saved fields and marks the
    // question answered. The standard answer decides isCorrect again.
    return saved.copy(selected = answer, showResult = true, isCorrect = question.isCorrectAnswer(answer), isAnswered = true)
}

private fun saveCurrentState(
    stateKey: String,
    currentIndex: MutableIntState,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    elapsedSeconds: MutableIntState
) {
    // A snapshot of the current question and the running totals under stateKey. It is written
    // after each submit and, in answer mode, before the index moves or the screen exits.
    val answerState = AnswerState(
        currentIndex.currentIndex(),
        selectedAnswer.selectedAnswer(),
        showResult.isShowingResult(),
        showResult.isShowingResult(),
        isCorrect.correctFlag(),
        correctCount.correctCount(),
        wrongCount.wrongCount(),
        elapsedSeconds.elapsedSeconds()
    )
    AnswerStateManager.saveAnswerState(stateKey, answerState)
}

private fun saveProgress(
    progressPrefix: String,
    subjectType: Int,
    practiceType: String,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    questions: MutableState<List<TopicForm>>, elapsedSeconds: MutableIntState
) {
    // Built from progressPrefix, which callers pass as effectiveType, so each category keeps
    // separate progress.
    val progressKey = AnswerStateManager.generatePracticeProgressKey(progressPrefix, subjectType)
    // The number answered, not the list size; the list size goes into totalQuestions below.
    val totalQuestions = correctCount.correctCount() + wrongCount.wrongCount()
    // With 7 right and 3 wrong, answeredCount is 10 and the accuracy is 70. With 2 of 3 right,
    // integer division gives 66. With nothing answered, the accuracy is 0 and no division happens.
    AnswerStateManager.savePracticeProgress(
        progressKey,
        PracticeProgress(
            correctAnswers = correctCount.correctCount(),
            wrongAnswers = wrongCount.wrongCount(),
            totalTimeSpent = elapsedSeconds.elapsedSeconds().toLong(),
            stats = PracticeProgressStats(
                totalQuestions = questions.questions().size,
                answeredCount = totalQuestions,
                correctCount = correctCount.correctCount(),
                wrongCount = wrongCount.wrongCount(),
                accuracyRate = if (totalQuestions > 0) (correctCount.correctCount() * 100 / totalQuestions) else 0
            )
        )
    )
    // 发射练习进度更新事件
    EventBus.emit("practice_progress_updated", mapOf(
        "subjectType" to subjectType,
        "practiceType" to practiceType,
        "answeredCount" to totalQuestions
    ))
}

private fun submitAnswer(
    practiceType: String,
    subjectType: Int,
    coroutineScope: CoroutineScope,
    selectedAnswer: MutableState<String>,
    questions: MutableState<List<TopicForm>>,
    currentIndex: MutableIntState,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    stateKey: String,
    elapsedSeconds: MutableIntState,
    progressPrefix: String,
    autoAdvance: MutableState<Boolean>,
    isAnswerMode: MutableState<Boolean>,
    multiSelect: MutableState<MutableSet<String>>,
    collected: MutableState<Boolean>
) {
    // Returns when there is no selected answer or no questions, so nothing is counted or saved.
    if (selectedAnswer.selectedAnswer().isEmpty() || questions.questions().isEmpty()) return
    val question = questions.questions()[currentIndex.currentIndex()]
    val correct = question.isCorrectAnswer(selectedAnswer.selectedAnswer())
    // Read before showResult is set below, so it is true only when the question had no result
    // showing.
    val isFirstSubmit = !showResult.isShowingResult()
    isCorrect.setCorrect(correct)
    showResult.setShowingResult(true)
    // The counters go up on every call, while the study record below is written only on a first
    // submit.
    if (correct) correctCount.setCorrectCount(correctCount.correctCount() + 1)
    else wrongCount.setWrongCount(wrongCount.wrongCount() + 1)
    // Stores the answer under this practice type's mode.
    TopicService.submitAnswer(question.id, modeOf(practiceType), selectedAnswer.selectedAnswer())
    // 答题记录只在第一次提交时写入
    if (isFirstSubmit) {
        StudyRecordService.recordAnswer(correct)
    }
    // Also sets the answer on the in-memory TopicForm, so loadCurrentState shows it as answered
    // when the user comes back to this question during the session.
    question.setAnswer(modeOf(practiceType), selectedAnswer.selectedAnswer())
    // Secrecy statistics are updated for the secrecy papers ("secrecy_a", "secrecy_b", "secrecy_c").
    if (practiceType.startsWith("secrecy")) {
        SubjectViewModel.updateSecrecyStats(subjectType, question.id, selectedAnswer.selectedAnswer(), correct)
    }
    // Saved in this order so that the progress written next already includes the updated counters.
    saveCurrentState(stateKey, currentIndex, selectedAnswer, showResult, isCorrect, correctCount, wrongCount, elapsedSeconds)
    saveProgress(progressPrefix, subjectType, practiceType, correctCount, wrongCount, questions, elapsedSeconds)
    // Auto-advance needs a correct answer, the setting on, and a next question. The size - 1 bound
    // keeps the incremented index inside the list, so a move made during the delay cancels it.
    if (correct && autoAdvance.isAutoAdvance() && (currentIndex.currentIndex() < questions.questions().size - 1)) {
        // Captured before the delay so the coroutine can tell whether the user moved in the
        // meantime.
        val from = currentIndex.currentIndex()
        coroutineScope.launch {
            delay(500L)
            if (currentIndex.currentIndex() != from) return@launch
            // In memorise mode the coroutine skips saveCurrentState and still advances.
            if (isAnswerMode.isAnswerMode()) {
                saveCurrentState(stateKey, currentIndex, selectedAnswer, showResult, isCorrect, correctCount, wrongCount, elapsedSeconds)
            }
            currentIndex.setCurrentIndex(currentIndex.currentIndex() + 1)
            selectedAnswer.setSelectedAnswer("")
            // Clears the existing set in place; no new set is assigned.
            multiSelect.multiSelected().clear()
            showResult.setShowingResult(false)
            loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
        }
    }
}

/**
 * With nothing answered, this pops back without saving. Otherwise it delegates to exitToResult.
 */
private fun exitOrNavigate(
    navController: NavController,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    practiceType: String,
    subjectType: Int,
    questions: MutableState<List<TopicForm>>,
    isAnswerMode: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    elapsedSeconds: MutableIntState,
    progressPrefix: String
) {
    when {
        correctCount.correctCount() + wrongCount.wrongCount() == 0 -> navController.popBackStack()
        else -> exitToResult(navController, practiceType, subjectType, questions, isAnswerMode, stateKey, currentIndex, selectedAnswer, showResult, isCorrect, correctCount, wrongCount, elapsedSeconds, progressPrefix)
    }
}

/**
 * Saves, then replaces the question screen with the result screen.
 */
private fun exitToResult(
    navController: NavController,
    practiceType: String,
    subjectType: Int,
    questions: MutableState<List<TopicForm>>,
    isAnswerMode: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    elapsedSeconds: MutableIntState,
    progressPrefix: String
) {
    // An empty list has nothing to save or report, so this just pops.
    if (questions.questions().isEmpty()) {
        navController.popBackStack()
        return
    }
    // The per-question snapshot is saved only in answer mode. Progress is saved in both modes.
    if (isAnswerMode.isAnswerMode()) {
        saveCurrentState(stateKey, currentIndex, selectedAnswer, showResult, isCorrect, correctCount, wrongCount, elapsedSeconds)
    }
    saveProgress(progressPrefix, subjectType, practiceType, correctCount, wrongCount, questions, elapsedSeconds)
    // The route carries the list size, the right and wrong counts, and the elapsed seconds, for
    // example practice_result/order/1/20/7/3/415. popUpTo with inclusive removes the current
    // destination, so back from the result page does not return to this question. "question" is
    // used only when there is no current destination.
    navController.navigate("practice_result/$practiceType/$subjectType/${questions.questions().size}/${correctCount.correctCount()}/${wrongCount.wrongCount()}/${elapsedSeconds.elapsedSeconds()}") {
        popUpTo(navController.currentDestination?.route ?: "question") { inclusive = true }
    }
}

/**
 * Moves forward one question, or finishes on the last one.
 */
fun goToNext(
    navController: NavController,
    practiceType: String,
    subjectType: Int,
    isAnswerMode: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    elapsedSeconds: MutableIntState,
    progressPrefix: String,
    questions: MutableState<List<TopicForm>>,
    multiSelect: MutableState<MutableSet<String>>,
    collected: MutableState<Boolean>,
    isLast: Boolean
) {
    // Saves the current question before moving, in answer mode only.
    if (isAnswerMode.isAnswerMode()) {
        saveCurrentState(stateKey, currentIndex, selectedAnswer, showResult, isCorrect, correctCount, wrongCount, elapsedSeconds)
    }
    // On the last question, only answer mode saves progress and navigates to the result. In
    // memorise mode the last question leaves everything as it is.
    if (isLast && isAnswerMode.isAnswerMode()) {
        saveProgress(progressPrefix, subjectType, practiceType, correctCount, wrongCount, questions, elapsedSeconds)
        navController.navigate("practice_result/$practiceType/$subjectType/${questions.questions().size}/${correctCount.correctCount()}/${wrongCount.wrongCount()}/${elapsedSeconds.elapsedSeconds()}") {
            popUpTo(navController.currentDestination?.route ?: "question") { inclusive = true }
        }
    } else if (!isLast) {
        // Advances, clears the per-question state and pending picks, then reloads whatever answer
        // the new question already holds.
        currentIndex.setCurrentIndex(currentIndex.currentIndex() + 1)
        selectedAnswer.setSelectedAnswer("")
        multiSelect.multiSelected().clear()
        showResult.setShowingResult(false)
        loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
    }
}

// Steps back one question, saving the current one first when required.
fun goToPrev(
    currentIndex: MutableIntState,
    isAnswerMode: MutableState<Boolean>,
    stateKey: String,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    selectedOptions: MutableState<MutableSet<String>>,
    practiceType: String,
    questions: MutableState<List<TopicForm>>,
    isCollected: MutableState<Boolean>,
) {
    // Does nothing on the first question.
    if (currentIndex.intValue > 0) {
        if (isAnswerMode.value) {
            saveCurrentState(
                stateKey, currentIndex, selectedAnswer, showResult, isCorrect,
                correctCount, wrongCount, totalTimeSpent,
            )
        }
        currentIndex.intValue = currentIndex.intValue - 1
        selectedAnswer.value = ""
        // Clears the pending multi-choice picks in place before the previous question's stored
        // state is loaded.
        selectedOptions.value.clear()
        showResult.value = false
        loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, isCollected)
    }
}

// Clears saved answers and progress, reloads the question set and resets the screen.
private fun restartPractice(
    subjectType: Int,
    practiceType: String,
    stateKey: String,
    progressType: String,
    catType: String,
    catValue: String,
    questions: MutableState<List<TopicForm>>,
    currentIndex: MutableIntState,
    selectedAnswer: MutableState<String>,
    selectedOptions: MutableState<MutableSet<String>>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    showContinueDialog: MutableState<Boolean>,
    isCollected: MutableState<Boolean>,
) {
    // Clears answers by subject and mode, which covers every question stored under that mode for
    // the subject, not just this list.
    TopicService.clearPracticeAnswers(subjectType, modeOf(practiceType))
    // Uses the old list's size, because the reload comes after it.
    AnswerStateManager.clearAllQuestionStates(stateKey, questions.value.size)
    val progressKey = AnswerStateManager.generatePracticeProgressKey(progressType, subjectType)
    // Resets this key's progress to a default PracticeProgress.
    AnswerStateManager.savePracticeProgress(progressKey, PracticeProgress())
    val loaded = loadQuestions(practiceType, subjectType, catType, catValue)
    val limit = questionLimitFor(practiceType)
    // Trims with a plain shuffle, like the restored-screen reload path.
    questions.value = if (limit > 0 && loaded.size > limit) loaded.shuffled().take(limit) else loaded
    SubjectViewModel.currentPracticeQuestions = questions.value
    currentIndex.intValue = 0
    selectedAnswer.value = ""
    selectedOptions.value.clear()
    showResult.value = false
    isCorrect.value = false
    correctCount.intValue = 0
    wrongCount.intValue = 0
    // Resets the elapsed time shown and reported; the per-minute carry kept by the timer is not
    // touched here.
    totalTimeSpent.intValue = 0
    showContinueDialog.value = false
    loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, isCollected)
}

// Resumes at the saved question and restores the saved counters.
private fun continuePractice(
    progressType: String,
    subjectType: Int,
    savedIndex: MutableIntState,
    questions: MutableState<List<TopicForm>>,
    currentIndex: MutableIntState,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    showContinueDialog: MutableState<Boolean>,
    practiceType: String,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    isCollected: MutableState<Boolean>,
) {
    // Clamped to the list, so a saved 25 in a 20-question list resumes at index 19.
    currentIndex.intValue = savedIndex.intValue.coerceIn(0, questions.value.size - 1)
    val progressKey = AnswerStateManager.generatePracticeProgressKey(progressType, subjectType)
    val progress = AnswerStateManager.loadPracticeProgress(progressKey)
    // Without saved progress, the counters keep their current values and only the index moves.
    if (progress != null) {
        correctCount.intValue = progress.correctAnswers
        wrongCount.intValue = progress.wrongAnswers
        totalTimeSpent.intValue = progress.totalTimeSpent.toInt()
    }
    showContinueDialog.value = false
    loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, isCollected)
}

// Listens for question jumps and restart requests while the screen is shown.
private fun DisposableEffectScope.registerQuestionEvents(
    questions: MutableState<List<TopicForm>>,
    isAnswerMode: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    selectedOptions: MutableState<MutableSet<String>>,
    practiceType: String,
    isCollected: MutableState<Boolean>,
    subjectType: Int,
    progressType: String,
    catType: String,
    catValue: String,
    showContinueDialog: MutableState<Boolean>,
): DisposableEffectResult {
    // The payload must be an Int inside the list. Anything else is ignored. In answer mode the
    // current question is saved before the jump.
    val jumpListener: (Any?) -> Unit = { event ->
        val index = event as? Int
        if (index != null && questions.value.isNotEmpty() && index in questions.value.indices) {
            if (isAnswerMode.value) {
                saveCurrentState(
                    stateKey, currentIndex, selectedAnswer, showResult, isCorrect,
                    correctCount, wrongCount, totalTimeSpent,
                )
            }
            currentIndex.intValue = index
            selectedAnswer.value = ""
            selectedOptions.value.clear()
            showResult.value = false
            loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, isCollected)
        }
    }
    // The payload is ignored; any "restart_practice" event runs the same reset as the dialog's
    // restart button.
    val restartListener: (Any?) -> Unit = {
        restartPractice(
            subjectType, practiceType, stateKey, progressType, catType, catValue,
            questions, currentIndex, selectedAnswer, selectedOptions, showResult, isCorrect,
            correctCount, wrongCount, totalTimeSpent, showContinueDialog, isCollected,
        )
    }
    EventBus.on("jump_to_question", jumpListener)
    EventBus.on("restart_practice", restartListener)
    // Removes the same lambda instances that were registered. A later run of the effect registers
    // new ones.
    return onDispose {
        EventBus.off("jump_to_question", jumpListener)
        EventBus.off("restart_practice", restartListener)
    }
}

/**
 * A rounded theme option. Its colours come from the imported theme values, not from the screen's
 * local cardSurface, so the chips do not follow the page's chosen theme. Tapping passes its own
 * value to onSelect.
 */
@Composable
private fun ThemeChip(
    label: String,
    value: String,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Selection is a plain string match against themeName, so exactly one of the three chips is
    // marked at a time.
    val isSelected = selected == value
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .height(40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (isSelected) accentSoft else cardSurface)
            .border(
                if (isSelected) 1.5.dp else 1.dp,
                if (isSelected) primary else cardBorder,
                RoundedCornerShape(20.dp),
            )
            .clickable { onSelect(value) },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, color = if (isSelected) primary else textSecondary, fontSize = 14.sp)
            if (isSelected) {
                Spacer(Modifier.width(4.dp))
                // The check mark, with a thicker Primary border, shows only on the selected chip.
                Text("\u2713", color = primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

// ═══════════════════════════════════════════════════════════════════
// 辅助函数
// ═══════════════════════════════════════════════════════════════════

private fun loadQuestions(
    practiceType: String,
    subjectType: Int,
    catType: String,
    catValue: String
): List<TopicForm> {
    // Unknown practice types, and an unknown catType under "category", fall back to the full order
    // list. A catValue that is not a number selects topic type 0. "undone" keeps only the order
    // questions with no ORDER-mode answer, and "image" keeps the first 20 order questions that
    // have an image.
    return when (practiceType) {
        "order" -> SubjectViewModel.getOrderPracticeTopics(subjectType)
        // random 用冲刺题单
        "random" -> SubjectViewModel.selectSprintTopicLists(subjectType)
        "random20" -> datedSlice(subjectType, 20, shuffle = true)
        "daily" -> datedSlice(subjectType, 10, shuffle = false)
        "wrong" -> SubjectViewModel.getAllWrongPracticeTopics()
        "collect" -> SubjectViewModel.getAllCollectedTopics()
        // 按章练习/按类练习
        "category" -> when (catType) {
            "chapter" -> TopicService.getTopicsByChapter(subjectType, catValue)
            "type" -> TopicService.getTopicsByType(subjectType, catValue.toIntOrNull() ?: 0)
            else -> SubjectViewModel.getOrderPracticeTopics(subjectType)
        }
        // 未做题:顺序列表中 answer 为空的题
        "undone" -> SubjectViewModel.getOrderPracticeTopics(subjectType).filter { it.getAnswer(PracticeMode.ORDER).isEmpty() }
        "secrecy_a", "secrecy_b", "secrecy_c" -> secrecyPart(subjectType, practiceType)
        "simulation" -> SubjectViewModel.getExamTopics(subjectType)
        "sprint", "fallibility", "choice", "high" ->
            SubjectViewModel.selectChoice500TopicLists(subjectType, practiceType)
        "single" -> byType(subjectType, 2, 20)
        "multi" -> byType(subjectType, 3, 20)
        "judge" -> byType(subjectType, 1, 20)
        "image" -> SubjectViewModel.getOrderPracticeTopics(subjectType).filter { it.topicImg.isNotEmpty() }.take(20)
        "case20" -> datedSlice(subjectType, 20, shuffle = false)
        else -> SubjectViewModel.getOrderPracticeTopics(subjectType)
    }
}

/** 各练习类型的题量上限 */
private fun questionLimitFor(practiceType: String) = when (practiceType) {
    "high", "choice" -> 300
    "single", "judge", "multi", "case20", "image", "random20" -> 20
    "daily" -> 10
    "undone", "order", "category", "secrecy_a", "secrecy_b", "secrecy_c" -> -1
    else -> 100
}

/**
 * Maps each practice type to the mode its answers are stored under. "random" and "sprint" share
 * SPRINT, "choice" and "high" share HIGH, and most of the rest share ORDER, so answers given under
 * these types appear in order practice too.
 */
fun modeOf(practiceType: String) = when (practiceType) {
    "random" -> PracticeMode.SPRINT
    "sprint" -> PracticeMode.SPRINT
    "high" -> PracticeMode.HIGH
    "order" -> PracticeMode.ORDER
    "category" -> PracticeMode.CATEGORY
    "daily" -> PracticeMode.ORDER
    "image" -> PracticeMode.ORDER
    "undone" -> PracticeMode.ORDER
    "single" -> PracticeMode.ORDER
    "multi" -> PracticeMode.ORDER
    "judge" -> PracticeMode.ORDER
    "case20" -> PracticeMode.ORDER
    "fallibility" -> PracticeMode.FALLIBILITY
    "secrecy", "secrecy_a", "secrecy_b", "secrecy_c" -> PracticeMode.SECRECY
    "random20", "wrong", "collect" -> PracticeMode.ORDER
    "choice" -> PracticeMode.HIGH  // 精选500 用 HIGH 模式
    "simulation" -> PracticeMode.ORDER
    else -> PracticeMode.ORDER
}

/**
 * The display title for each practice type. Any type not listed gets the generic "练习".
 */
private fun titleOf(practiceType: String) = when (practiceType) {
    "order" -> "顺序练习"
    "random" -> "随机练习"
    "random20" -> "随机二十题"
    "daily" -> "今日十题"
    "wrong" -> "错题练习"
    "collect" -> "收藏练习"
    "category" -> "分类练习"
    "undone" -> "未做题"
    "secrecy" -> "考前密卷"
    "secrecy_a" -> "套卷甲"
    "secrecy_b" -> "套卷乙"
    "secrecy_c" -> "套卷丙"
    "simulation" -> "模拟考试"
    "fallibility" -> "易错练习"
    "sprint" -> "冲刺练习"
    "single" -> "单选题"
    "multi" -> "多选题"
    "judge" -> "判断题"
    "image" -> "图题"
    "case20" -> "案例二十题"
    "choice" -> "精选500题"
    "high" -> "高频易错"
    else -> "练习"
}

/** 按日期索引从全量顺序题库切片:同一天内容稳定、次日切到下一段;
 *  shuffle=true 时用当天固定随机种子打乱再取,确定性。 */
private fun datedSlice(subjectType: Int, count: Int, shuffle: Boolean): List<TopicForm> {
    // All types that use this slice from the full order list of the subject.
    val pool = SubjectViewModel.getOrderPracticeTopics(subjectType)
    if (pool.isEmpty()) return emptyList()
    // The seed for the shuffle and the slice start for today.
    val day = dayIndex()
    // Seeding Random with the day gives the same shuffled order all day, and a different one on
    // the next day.
    val src = if (shuffle) pool.shuffled(Random(day)) else pool
    // The start moves forward count places per day and wraps. For example, with count 10 and 95
    // questions, a start of 90 takes 90 to 94 and then 0 to 4.
    val start = (day * count) % src.size
    // A pool smaller than count repeats questions: with 7 questions and count 10, three of them
    // appear twice.
    return (0 until count).map { src[(start + it) % src.size] }
}

/** 从顺序题库按 topicType 过滤:单选=2 多选=3 判断=1,取前 limit 题 */
private fun byType(subjectType: Int, topicType: Int, limit: Int): List<TopicForm> {
    // Keeps the order-list sequence, so the same first questions of that type come back each time.
    val pool = SubjectViewModel.getOrderPracticeTopics(subjectType)
    return pool.filter { it.topicType == topicType }.take(limit)
}

/** 当天日期序号(年*400+年内天),同一天稳定、换天变化 */
private fun dayIndex(): Int {
    // Multiplying the year by 400, more than the 366 days a year can have, keeps every date a
    // distinct number that grows from one day to the next.
    val c = Calendar.getInstance()
    return c.get(Calendar.YEAR) * 400 + c.get(Calendar.DAY_OF_YEAR)
}

/** 考前密卷:将密卷题库切为 3 份 */
private fun secrecyPart(subjectType: Int, type: String): List<TopicForm> {
    // An empty list is returned as-is.
    val all = SubjectViewModel.selectSecrecyTopicLists(subjectType)
    if (all.isEmpty()) return all
    // At least one question per part. With 31 questions, each part's base size is 10: "secrecy_a"
    // takes 0 to 9, "secrecy_b" 10 to 19, and "secrecy_c" 20 to 30, so the remainder goes to the
    // last part.
    val third = (all.size / 3).coerceAtLeast(1)
    // With 2 questions the parts are the first, the second, and then the last one again through
    // takeLast. With 1 question every part gets that question, because the empty drops fall back.
    return when (type) {
        "secrecy_a" -> all.take(third)
        "secrecy_b" -> all.drop(third).take(third).let { it.ifEmpty { all } }
        else -> all.drop(third * 2).let { it.ifEmpty { all.takeLast(third.coerceAtMost(all.size)) } }
    }
}
