package com.quaritra.drive.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaritra.drive.data.model.TopicForm
import com.quaritra.drive.service.AnswerStateManager
import com.quaritra.drive.service.PracticeProgress
import com.quaritra.drive.service.TopicService
import com.quaritra.drive.ui.theme.accentSoft
import com.quaritra.drive.ui.theme.cardBorder
import com.quaritra.drive.ui.theme.cardSurface
import com.quaritra.drive.ui.theme.primary
import com.quaritra.drive.ui.theme.textSecondary
import com.quaritra.drive.util.EventBus
import com.quaritra.drive.viewmodel.SubjectViewModel

// Steps back one question, saving the current one first when required.
private fun goToPrev(
    currentIndex: MutableIntState,
    saveOnLeave: MutableState<Boolean>,
    stateKey: String,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    showExplanation: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    selectedOptions: MutableState<MutableSet<String>>,
    practiceType: String,
    questions: MutableState<List<TopicForm>>,
    isCollected: MutableState<Boolean>,
) {
    // On the first question this does nothing and saves nothing.
    if (currentIndex.intValue > 0) {
        if (saveOnLeave.value) {
            // Saving happens before the index moves, because saveCurrentState reads currentIndex
            // and would otherwise file the answer under the previous question.
            saveCurrentState(
                stateKey, currentIndex, selectedAnswer, showResult, showExplanation,
                correctCount, wrongCount, totalTimeSpent,
            )
        }
        currentIndex.intValue = currentIndex.intValue - 1
        selectedAnswer.value = ""
        // The set is cleared in place, keeping the same set instance inside the state.
        selectedOptions.value.clear()
        showResult.value = false
        // Fields are reset first, so any saved answer restored here overrides those defaults
        // rather than being overwritten by them.
        loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, showExplanation, isCollected)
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
    showExplanation: MutableState<Boolean>,
    correctCount: MutableIntState,
    wrongCount: MutableIntState,
    totalTimeSpent: MutableIntState,
    showContinueDialog: MutableState<Boolean>,
    isCollected: MutableState<Boolean>,
) {
    TopicService.clearPracticeAnswers(subjectType, modeOf(practiceType))
    // This runs before questions is reassigned, so it clears states for the size of the list being
    // discarded, not the reloaded one.
    AnswerStateManager.clearAllQuestionStates(stateKey, questions.value.size)
    val progressKey = AnswerStateManager.generatePracticeProgressKey(progressType, subjectType)
    // An empty PracticeProgress replaces the stored one, so a later continue reads zeroed
    // counters.
    AnswerStateManager.savePracticeProgress(progressKey, PracticeProgress())
    val loaded = loadQuestions(practiceType, subjectType, catType, catValue)
    val limit = questionLimitFor(practiceType)
    // A limit of 0 or less means no cap. With a limit of 100 and 1000 loaded, a random 100 are
    // kept; a list already within the limit keeps its loaded order unshuffled.
    questions.value = if (limit > 0 && loaded.size > limit) loaded.shuffled().take(limit) else loaded
    // This publishes the trimmed list, so the view model holds the same subset the screen shows.
    SubjectViewModel.setCurrentPracticeQuestions(questions.value)
    currentIndex.intValue = 0
    selectedAnswer.value = ""
    selectedOptions.value.clear()
    showResult.value = false
    showExplanation.value = false
    correctCount.intValue = 0
    wrongCount.intValue = 0
    totalTimeSpent.intValue = 0
    showContinueDialog.value = false
    loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, showExplanation, isCollected)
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
    showExplanation: MutableState<Boolean>,
    isCollected: MutableState<Boolean>,
) {
    // The saved index is clamped to the current list, so a saved 50 with 20 questions resumes at
    // 19. This expects a non-empty list, since for zero questions the range is 0..-1 and coerceIn
    // throws.
    currentIndex.intValue = savedIndex.intValue.coerceIn(0, questions.value.size - 1)
    val progressKey = AnswerStateManager.generatePracticeProgressKey(progressType, subjectType)
    val progress = AnswerStateManager.loadPracticeProgress(progressKey)
    // With no saved progress, the counters keep their current values.
    if (progress != null) {
        correctCount.intValue = progress.correctCount
        wrongCount.intValue = progress.wrongCount
        totalTimeSpent.intValue = progress.totalTimeSpent.toInt()
    }
    showContinueDialog.value = false
    loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, showExplanation, isCollected)
}

// Listens for question jumps and restart requests while the screen is shown.
private fun DisposableEffectScope.registerQuestionEvents(
    questions: MutableState<List<TopicForm>>,
    saveOnLeave: MutableState<Boolean>,
    stateKey: String,
    currentIndex: MutableIntState,
    selectedAnswer: MutableState<String>,
    showResult: MutableState<Boolean>,
    showExplanation: MutableState<Boolean>,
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
    // The event payload is untyped. A non-Int or out-of-range index is ignored, so a bad jump
    // leaves the screen unchanged.
    val jumpListener: (Any?) -> Unit = { event ->
        val index = event as? Int
        if (index != null && questions.value.isNotEmpty() && index in questions.value.indices) {
            // As in goToPrev, the save must precede the index change so the state is stored under
            // the question being left.
            if (saveOnLeave.value) {
                saveCurrentState(
                    stateKey, currentIndex, selectedAnswer, showResult, showExplanation,
                    correctCount, wrongCount, totalTimeSpent,
                )
            }
            currentIndex.intValue = index
            selectedAnswer.value = ""
            selectedOptions.value.clear()
            showResult.value = false
            loadCurrentState(practiceType, questions, currentIndex, selectedAnswer, showResult, showExplanation, isCollected)
        }
    }
    val restartListener: (Any?) -> Unit = {
        restartPractice(
            subjectType, practiceType, stateKey, progressType, catType, catValue,
            questions, currentIndex, selectedAnswer, selectedOptions, showResult, showExplanation,
            correctCount, wrongCount, totalTimeSpent, showContinueDialog, isCollected,
        )
    }
    EventBus.on("jump_to_question", jumpListener)
    EventBus.on("restart_practice", restartListener)
    // Removal uses the same lambda instances that were registered, so both listeners stop firing
    // once the screen leaves composition.
    return onDispose {
        EventBus.off("jump_to_question", jumpListener)
        EventBus.off("restart_practice", restartListener)
    }
}

@Composable
private fun ThemeChip(
    label: String,
    value: String,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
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
                // The check mark appears only on the selected chip, beside its label.
                Text("\u2713", color = primary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
