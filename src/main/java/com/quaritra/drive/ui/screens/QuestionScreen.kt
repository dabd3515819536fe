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
import androidx.compose.runtime.LaunchedEffect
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
import androidx.navigation.NavController
import com.quaritra.drive.R
import com.quaritra.drive.data.model.TopicForm
import com.quaritra.drive.service.AnswerStateManager
import com.quaritra.drive.service.StudyRecordService
import com.quaritra.drive.ui.theme.CardSurface
import com.quaritra.drive.ui.theme.Divider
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
import com.quaritra.drive.ui.theme.TextHint
import com.quaritra.drive.ui.theme.TextPrimary
import com.quaritra.drive.ui.theme.TextSecondary
import com.quaritra.drive.util.Prefs
import com.quaritra.drive.viewmodel.SubjectViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ── Main Screen ──

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuestionScreen(
    navController: NavController, practiceType: String, subjectType: Int,
    catType: String = "", catValue: String = "", source: String = ""
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 优先使用 ViewModel 共享状态，回退到自加载
    val questions = remember { mutableStateOf(emptyList<TopicForm>()) }
    val loading = remember { mutableStateOf(true) }
    // These counters and the index use `rememberSaveable`, so they survive recreation.
    // Per-question state below uses plain `remember` and is rebuilt by `loadCurrentState` instead.
    val currentIndex = rememberSaveable { mutableIntStateOf(0) }
    val correctCount = rememberSaveable { mutableIntStateOf(0) }
    val wrongCount = rememberSaveable { mutableIntStateOf(0) }
    val elapsedSeconds = rememberSaveable { mutableIntStateOf(0) }
    // This guards the one-time load and continue prompt. It is saveable so that a recreated screen
    // takes the shortcut branch of the loading effect.
    val initialized = rememberSaveable { mutableStateOf(false) }
    // 本题之前选中的答案，每次切题重新加载保存值
    val selectedAnswer = remember { mutableStateOf("") }
    val showResult = remember { mutableStateOf(false) }
    val isCorrect = remember { mutableStateOf(false) }
    val answerMode = remember { mutableStateOf(true) }
    // 多选中间状态：用户点选但未提交的选项集合
    val multiSelected = remember { mutableStateOf<Set<String>>(mutableSetOf()) }
    val collected = remember { mutableStateOf(false) }
    val showQuestionList = remember { mutableStateOf(false) }
    val showContinueDialog = remember { mutableStateOf(false) }
    val showSettingsDialog = remember { mutableStateOf(false) }
    val pendingContinueIndex = remember { mutableIntStateOf(0) }

    // 设置项（Prefs 持久化）
    val autoNext = remember { mutableStateOf(Prefs.getBoolean("setting_auto_next", false)) }
    val fontScale = remember { mutableStateOf(Prefs.getInt("setting_font_scale", 50)) }
    val themeName = remember { mutableStateOf(Prefs.getString("setting_theme", "standard")) }
    // 主题色变量（根据 themeName 刷新）
    val isNight = themeName.value == "night"
    val isEye = themeName.value == "eye"
    val pageBg = when { isEye -> EyePageBackground; isNight -> NightPageBackground; else -> PageBackground }
    val cardSurface = when { isEye -> EyeCardSurface; isNight -> NightCardSurface; else -> CardSurface }
    val elevatedSurface = ElevatedSurface
    val textPrimary = TextPrimary
    val textSecondary = TextSecondary
    val textHint = TextHint
    val divider = Divider
    val gridBg = ElevatedSurface

    val sheetState = rememberBottomSheetScaffoldState()

    // Category practice includes `catValue` in the key, so each category keeps its own saved
    // position.
    val effectiveType = if (practiceType == "category") "$practiceType/$catValue" else practiceType
    val stateKey = AnswerStateManager.generatePracticeStateKey(effectiveType, subjectType)

    // 系统返回与左上角返回一致：跳到结果页
    BackHandler {
        exitToResult(
            navController, practiceType, subjectType,
            questions, answerMode, stateKey,
            currentIndex, selectedAnswer, showResult, isCorrect,
            correctCount, wrongCount, elapsedSeconds, effectiveType
        )
    }

    LaunchedEffect(Unit) {
        // On a recreated screen `initialized` is already true, but `questions` is plain `remember`
        // state and comes back empty. This branch refills it from the shared ViewModel list
        // without showing the continue dialog, and keeps the saveable index and counters as they
        // were.
        if (initialized.value) {
            // 已初始化过，直接用 ViewModel 的数据
            if (SubjectViewModel.currentPracticeQuestions.isNotEmpty()) {
                questions.value = SubjectViewModel.currentPracticeQuestions
            } else {
                // ViewModel 数据为空时重新加载
                val loaded = loadQuestions(practiceType, subjectType, catType, catValue)
                val limit = questionLimitFor(practiceType)
                // On this fallback path the sample is purely random. Questions with a non-empty
                // `getAnswer` are not put first here.
                questions.value = if (limit > 0 && loaded.size > limit) loaded.shuffled().take(limit) else loaded
                SubjectViewModel.currentPracticeQuestions = questions.value
            }
            loading.value = false
            loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
            return@LaunchedEffect
        }
        initialized.value = true

        val loaded = loadQuestions(practiceType, subjectType, catType, catValue)
        // 限制题量：getAnswer 非空的题排在前面，其余题随机补足
        val limit = questionLimitFor(practiceType)
        // With a positive limit and more questions than that, questions with an answer come first
        // and the rest are shuffled in. For example, with limit 100 and 300 loaded, of which 40
        // have an answer, the result is those 40 in order plus 60 random others. A limit of 0 or
        // less means no cap.
        questions.value = if (limit > 0 && loaded.size > limit) {
            val pm = modeOf(practiceType)
            val firstGroup = loaded.filter { it.getAnswer(pm).isNotEmpty() }
            val rest = loaded.filter { it.getAnswer(pm).isEmpty() }
            (firstGroup + rest.shuffled()).take(limit)
        } else {
            loaded
        }
        // This list is published so the shortcut branch can reuse the same questions in the same
        // order. If the saved index were applied to another order, it would point at a different
        // question.
        SubjectViewModel.currentPracticeQuestions = questions.value
        loading.value = false

        // With no questions there is nothing to resume, so the saved position is not checked.
        if (questions.value.isNotEmpty()) {
            val saved = AnswerStateManager.checkContinuePractice(stateKey)
            // Only an index strictly inside the list is offered. A saved 0 just starts from the
            // beginning, and an index at or past the list size is ignored.
            if (saved != null && saved > 0 && saved < questions.value.size) {
                pendingContinueIndex.intValue = saved
                showContinueDialog.value = true
            } else {
                // The index is reset explicitly before loading the first question's saved state.
                currentIndex.intValue = 0
                loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
            }
        }
    }

    // 尚未计入学习时长的秒数
    val unflushedSec = remember { mutableIntStateOf(0) }

    // Timer
    LaunchedEffect(Unit) {
        // Seconds count up continuously, and study time is reported only in whole minutes. For
        // example, 150 s gives two `addSessionMinutes(1)` calls and leaves 30 s in `unflushedSec`.
        while (true) { delay(1000L); elapsedSeconds.intValue++; unflushedSec.intValue++
            // Flush per-minute if >= 60 seconds accumulated
            if (unflushedSec.intValue >= 60) { StudyRecordService.addSessionMinutes(1); unflushedSec.intValue = 0 }
        }
    }

    // Cleanup on dispose — 自动保存当前位置，下次进来可"继续练习"
    DisposableEffect(Unit) {
        // Progress is saved only when there are questions to save. The argument `ts` is 0 in
        // answer mode and 1 in recite mode.
        onDispose {
            val qs = questions.value
            if (qs.isNotEmpty()) {
                val am = answerMode.value
                val ts = if (am) 0 else 1
                AnswerStateManager.savePracticeState(
                    stateKey, currentIndex.value, qs, am, ts,
                    showResult.value, isCorrect.value, collected.value, elapsedSeconds.value, subjectType
                )
            }
        }
    }

    // Loading
    if (loading.value) {
        // This early return happens after the effects are registered, so loading, the timer and
        // the save-on-dispose still run.
        Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(color = Primary) }
        return
    }

    if (questions.value.isEmpty()) {
        Box(Modifier.fillMaxSize(), Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("暂无题目", color = TextSecondary, fontSize = 16.sp)
                Spacer(Modifier.height(12.dp))
                // With no questions this pops straight back without a result screen. The dispose
                // hook saves nothing for an empty list.
                Button(onClick = { navController.popBackStack() }) { Text("返回") }
            }
        }
        return
    }

    // `currentIndex` must be below the list size here, or the list access throws. Every path that
    // moves it either checks the last index or picks it from `indices`.
    val topic = questions.value[currentIndex.intValue]
    // Type 3 is multiple choice and type 1 is true/false. Any other value is treated as single
    // choice.
    val isMulti = topic.topicType == 3
    val isJudge = topic.topicType == 1
    // True/false questions build their options with `judgeOptions` instead of decoding them.
    val options = if (isJudge) topic.judgeOptions() else topic.decodedOptions()
    val isLast = currentIndex.intValue == questions.value.size - 1
    val standardAns = topic.decodedStandardAnswer()
    val typeLabel = when { isMulti -> "多选"; isJudge -> "判断"; else -> "单选" }

    BottomSheetScaffold(
        sheetContent = {
            // ── 底部操作栏（进度 / 下一题 / 完成） ──
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${currentIndex.intValue + 1}/${questions.value.size}", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    Text("答对 ${correctCount.intValue}  答错 ${wrongCount.intValue}", color = textSecondary, fontSize = 13.sp)
                }
                Spacer(Modifier.height(10.dp))
                if (showResult.value) {
                    Button(
                        onClick = {
                            multiSelected.value = emptySet()
                            if (isLast) {
                                exitToResult(navController, practiceType, subjectType,
                                    questions, answerMode, stateKey, currentIndex, selectedAnswer,
                                    showResult, isCorrect, correctCount, wrongCount, elapsedSeconds, effectiveType)
                            } else {
                                // The index is bumped first because `loadCurrentState` reads
                                // `currentIndex` to find which question's saved state to load.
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
        },
        scaffoldState = sheetState,
        sheetPeekHeight = 96.dp,
        sheetShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        sheetContainerColor = pageBg,
        sheetShadowElevation = 12.dp,
        sheetDragHandle = null
    ) { innerPadding ->
        Column(Modifier.fillMaxSize().background(pageBg).padding(bottom = innerPadding.calculateBottomPadding())) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 返回 — 直接跳到结果页
                Text("‹", color = textPrimary, fontSize = 32.sp, textAlign = TextAlign.Center,
                    modifier = Modifier.size(42.dp)
                        .clickable {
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
                            if (!answerMode.value) {
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    text = standardAns,
                                    color = Primary, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Primary.copy(alpha = 0.12f)).padding(horizontal = 10.dp, vertical = 4.dp)
                                )
                            }
                            Spacer(Modifier.height(10.dp))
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
                            // No trim is needed here because `selectedAnswer` is written with ","
                            // and no spaces.
                            val chosenSet = selectedAnswer.value.split(",").toSet()

                            fun rowBg(): Color {
                                // The correct options are checked before the chosen ones, so a
                                // chosen correct option shows the correct tint. Only wrong choices
                                // get the red tint.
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

                            // Marking also covers picks in a multi-choice question that have not
                            // been submitted, so the letter badge follows what has been ticked so
                            // far.
                            val marked = (showResult.value && letter in correctSet) || letter in chosenSet || (isMulti && letter in multiSelected.value)

                            Spacer(Modifier.height(10.dp))
                            Row(
                                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(rowBg()).clickable {
                                    // After the result is shown, taps are ignored, so each
                                    // question adds to the right or wrong count at most once.
                                    if (showResult.value) return@clickable
                                    // In recite mode a tap changes nothing.
                                    if (answerMode.value) {
                                        if (isMulti) {
                                            multiSelected.value = if (letter in multiSelected.value) multiSelected.value - letter else multiSelected.value + letter
                                        } else {
                                            selectedAnswer.value = letter
                                            // This is an exact match, so it only works when
                                            // `standardAns` is a single letter, as it is for
                                            // single-choice and true/false questions.
                                            isCorrect.value = letter == standardAns
                                            if (isCorrect.value) { correctCount.intValue++ } else { wrongCount.intValue++ }
                                            showResult.value = true
                                            // This only advances on a correct answer that is not
                                            // the last question. Wrong answers and the last
                                            // question wait for the bottom button.
                                            if (autoNext.value && isCorrect.value && currentIndex.intValue < questions.value.size - 1) {
                                                scope.launch {
                                                    // The short delay keeps the right/wrong colouring
                                                    // visible before the next question loads.
                                                    delay(360)
                                                    currentIndex.intValue++
                                                    loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
                                                }
                                            }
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
                                // Options and the analysis use a smaller range: 13–20 sp with line
                                // height 22–33 sp. At 50 that is 16.5 sp on 27.5 sp.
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
                                        // picking C then A gives "A,C". The check against
                                        // `standardAns` is an exact string match, so the standard
                                        // answer has to use the same sorted, space-free form.
                                        selectedAnswer.value = multiSelected.value.sorted().joinToString(",")
                                        isCorrect.value = selectedAnswer.value == standardAns
                                        if (isCorrect.value) { correctCount.intValue++ } else { wrongCount.intValue++ }
                                        showResult.value = true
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
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                            // This only flips the local state. It reaches storage through the save
                            // on dispose and is reloaded per question by `loadCurrentState`.
                            Text(if (collected.value) "★" else "☆", color = if (collected.value) Primary else textSecondary, fontSize = 22.sp,
                                modifier = Modifier.clickable { collected.value = !collected.value })
                        }
                    }
                }
            }
        }
    }

    // ── 继续上次练习弹窗 ──
    if (showContinueDialog.value) {
        AlertDialog(
            onDismissRequest = { showContinueDialog.value = false },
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
                                        idx == currentIndex.intValue -> Primary
                                        else -> gridBg
                                    },
                                    CircleShape
                                )
                                .clickable {
                                    currentIndex.intValue = idx
                                    // This loads the saved state of the chosen question before the
                                    // list closes.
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
        androidx.compose.ui.window.Dialog(
            onDismissRequest = { showSettingsDialog.value = false },
            properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false)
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
                        ThemeChip("标准", "standard", themeName.value, {
                            // The top of the screen derives its colours from `themeName`, so
                            // changing it recolours the page at once as well as saving it.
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
