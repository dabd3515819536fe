package com.quaritra.drive.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quaritra.drive.data.model.TopicForm
import com.quaritra.drive.service.AnswerState
import com.quaritra.drive.service.AnswerStateManager
import com.quaritra.drive.service.PracticeProgress
import com.quaritra.drive.service.PracticeProgressStats
import com.quaritra.drive.service.StudyRecordService
import com.quaritra.drive.service.TopicService
import com.quaritra.drive.util.EventBus
import com.quaritra.drive.viewmodel.SubjectViewModel
import kotlinx.coroutines.launch

// ─── 状态提取辅助函数 ─────────────────────────────
private fun MutableState<List<TopicForm>>.questions(): List<TopicForm> = value

/**
 * All four getters read intValue, so the name only marks which counter the caller means. Reading
 * wrongCount through correctCount() still returns the wrong count.
 */
private fun MutableIntState.currentIndex(): Int = intValue
private fun MutableIntState.correctCount(): Int = intValue
private fun MutableIntState.wrongCount(): Int = intValue
private fun MutableIntState.elapsedSeconds(): Int = intValue

private fun MutableIntState.setCurrentIndex(value: Int) { intValue = value }
private fun MutableIntState.setCorrectCount(value: Int) { intValue = value }
private fun MutableIntState.setWrongCount(value: Int) { intValue = value }

private fun MutableState<String>.selectedAnswer(): String = value
private fun MutableState<String>.setSelectedAnswer(v: String) { value = v }

private fun MutableState<Boolean>.isShowingResult(): Boolean = value
private fun MutableState<Boolean>.setShowingResult(v: Boolean) { value = v }

private fun MutableState<Boolean>.correctFlag(): Boolean = value
private fun MutableState<Boolean>.setCorrect(v: Boolean) { value = v }

private fun MutableState<MutableSet<String>>.multiSelected(): MutableSet<String> = value
private fun MutableState<Boolean>.isAnswerMode(): Boolean = value

private fun MutableState<Boolean>.setCollected(v: Boolean) { value = v }

private fun MutableState<Boolean>.isAutoAdvance(): Boolean = value

// ─── 核心逻辑函数 ─────────────────────────────

private fun loadCurrentState(
    practiceType: String,
    questions: MutableState<List<TopicForm>>,
    currentIndex: MutableIntState,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    isCorrect: MutableState<Boolean>,
    collected: MutableState<Boolean>
) {
    // An empty list leaves every state as it was. Otherwise currentIndex must be within the list.
    if (questions.questions().isEmpty()) return
    val question = questions.questions()[currentIndex.currentIndex()]
    val existingAnswer = question.getAnswer(modeOf(practiceType))
    // A stored answer for this mode restores the result view. In the else branch isCorrect keeps
    // its previous value.
    if (existingAnswer.isNotEmpty()) {
        selectedAnswer.setSelectedAnswer(existingAnswer)
        showResult.setShowingResult(true)
        isCorrect.setCorrect(question.isCorrectAnswer(existingAnswer))
    } else {
        selectedAnswer.setSelectedAnswer("")
        showResult.setShowingResult(false)
    }
    // Only isCollect == 1 counts as collected.
    collected.setCollected(question.isCollect == 1)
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
    questions: MutableState<List<TopicForm>>
) {
    val progressKey = AnswerStateManager.generatePracticeProgressKey(progressPrefix, subjectType)
    // answeredCount is the number of submissions (correct plus wrong), while totalQuestions is the
    // list size.
    val totalQuestions = correctCount.correctCount() + wrongCount.correctCount()
    AnswerStateManager.savePracticeProgress(
        progressKey,
        PracticeProgress(
            correctAnswers = correctCount.correctCount(),
            wrongAnswers = wrongCount.correctCount(),
            stats = PracticeProgressStats(
                totalQuestions = questions.questions().size,
                answeredCount = totalQuestions,
                correctCount = correctCount.correctCount(),
                wrongCount = wrongCount.correctCount(),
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
    coroutineScope: kotlinx.coroutines.CoroutineScope,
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
    if (selectedAnswer.selectedAnswer().isEmpty() || questions.questions().isEmpty()) return
    val question = questions.questions()[currentIndex.currentIndex()]
    val correct = question.isCorrectAnswer(selectedAnswer.selectedAnswer())
    // This must be read before showResult is set to true just below. Otherwise every submit would
    // look like a repeat and no study record would be written.
    val isFirstSubmit = !showResult.isShowingResult()
    isCorrect.setCorrect(correct)
    showResult.setShowingResult(true)
    // Counters grow on every submit, not only the first. Answering the same question twice counts
    // twice.
    if (correct) correctCount.setCorrectCount(correctCount.correctCount() + 1)
    else wrongCount.setWrongCount(wrongCount.correctCount() + 1)
    TopicService.submitAnswer(question.id, modeOf(practiceType), selectedAnswer.selectedAnswer())
    // 答题记录只在第一次提交时写入
    if (isFirstSubmit) {
        StudyRecordService.recordAnswer(correct)
    }
    question.setAnswer(modeOf(practiceType), selectedAnswer.selectedAnswer())
    // Secrecy statistics are updated only for the "secrecy" practice type.
    if (practiceType == "secrecy") {
        SubjectViewModel.updateSecrecyStats(subjectType, question.id, selectedAnswer.selectedAnswer(), correct)
    }
    saveCurrentState(stateKey, currentIndex, selectedAnswer, showResult, isCorrect, correctCount, wrongCount, elapsedSeconds)
    saveProgress(progressPrefix, subjectType, practiceType, correctCount, wrongCount, questions)
    // Auto-advance needs a correct answer, the setting on, and a next question. The size - 1 bound
    // keeps the incremented index inside the list.
    if (correct && autoAdvance.isAutoAdvance() && (currentIndex.currentIndex() < questions.questions().size - 1)) {
        coroutineScope.launch {
            // The result stays on screen for 500 ms before the next question loads.
            kotlinx.coroutines.delay(500L)
            // This runs after the delay, so it saves whatever the states hold at that moment,
            // before the index moves.
            if (isAnswerMode.isAnswerMode()) {
                saveCurrentState(stateKey, currentIndex, selectedAnswer, showResult, isCorrect, correctCount, wrongCount, elapsedSeconds)
            }
            currentIndex.setCurrentIndex(currentIndex.currentIndex() + 1)
            selectedAnswer.setSelectedAnswer("")
            // Clears the existing set in place rather than assigning a new one.
            multiSelect.multiSelected().clear()
            showResult.setShowingResult(false)
            // Reloads from the question's stored answer, so an already answered next question
            // opens with its result shown.
            loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
        }
    }
}

private fun exitOrNavigate(
    navController: androidx.navigation.NavController,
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
        // With nothing answered, it leaves without saving progress or showing a result.
        correctCount.correctCount() + wrongCount.correctCount() == 0 -> navController.popBackStack()
        else -> exitToResult(navController, practiceType, subjectType, questions, isAnswerMode, stateKey, currentIndex, selectedAnswer, showResult, isCorrect, correctCount, wrongCount, elapsedSeconds, progressPrefix)
    }
}

private fun exitToResult(
    navController: androidx.navigation.NavController,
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
    // An empty list has no result to show, so it only goes back.
    if (questions.questions().isEmpty()) {
        navController.popBackStack()
        return
    }
    if (isAnswerMode.isAnswerMode()) {
        saveCurrentState(stateKey, currentIndex, selectedAnswer, showResult, isCorrect, correctCount, wrongCount, elapsedSeconds)
    }
    saveProgress(progressPrefix, subjectType, practiceType, correctCount, wrongCount, questions)
    // Size, counts and seconds travel as path segments. popUpTo with inclusive removes the
    // question screen, so Back from the result does not return here.
    navController.navigate("practice_result/$practiceType/$subjectType/${questions.questions().size}/${correctCount.correctCount()}/${wrongCount.correctCount()}/${elapsedSeconds.elapsedSeconds()}") {
        popUpTo("question") { inclusive = true }
    }
}

private fun goToNext(
    navController: androidx.navigation.NavController,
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
    if (isAnswerMode.isAnswerMode()) {
        saveCurrentState(stateKey, currentIndex, selectedAnswer, showResult, isCorrect, correctCount, wrongCount, elapsedSeconds)
    }
    // On the last question outside answer mode, neither branch runs and nothing happens.
    if (isLast && isAnswerMode.isAnswerMode()) {
        saveProgress(progressPrefix, subjectType, practiceType, correctCount, wrongCount, questions)
        navController.navigate("practice_result/$practiceType/$subjectType/${questions.questions().size}/${correctCount.correctCount()}/${wrongCount.correctCount()}/${elapsedSeconds.elapsedSeconds()}") {
            popUpTo("question") { inclusive = true }
        }
    } else if (!isLast) {
        // This is the same reset sequence as auto-advance. The index is incremented only when this
        // is not the last question.
        currentIndex.setCurrentIndex(currentIndex.currentIndex() + 1)
        selectedAnswer.setSelectedAnswer("")
        multiSelect.multiSelected().clear()
        showResult.setShowingResult(false)
        loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, isCorrect, collected)
    }
}
