/*
 * Persists a practice session in Prefs so it can be resumed. Under keys built from one state key
 * it keeps a position index, a snapshot of the current answer screen and one record per question
 * index; overall progress lives under its own key. Records are JSON strings with short field
 * names, and an empty string means nothing is saved, which is how clearAllQuestionStates erases
 * them. saveAnswerState writes the index, the snapshot and the current question's record together,
 * so each of the three loaders finds matching data afterwards.
 */
package com.quaritra.drive.service

import com.quaritra.drive.data.model.TopicForm
import com.quaritra.drive.util.Prefs
import org.json.JSONObject

data class AnswerState(
    val currentIndex: Int, val selectedAnswer: String, val showResult: Boolean,
    val showExplanation: Boolean, val isCorrect: Boolean, val correctCount: Int, val wrongCount: Int, val elapsedSeconds: Int,
)

data class PracticeProgressStats(
    val totalQuestions: Int = 0, val answeredCount: Int = 0, val correctCount: Int = 0,
    val wrongCount: Int = 0, val accuracyRate: Int = 0,
)

data class PracticeProgress(
    val correctAnswers: Int = 0, val wrongAnswers: Int = 0,
    val stats: PracticeProgressStats = PracticeProgressStats(), val totalTimeSpent: Long = 0,
)

/** Practice position and per-question states, kept in Prefs as JSON ("" = none). */
object AnswerStateManager {
    /**
     * Per-question record; its defaults describe a question that has never been saved.
     */
    data class QuestionState(
        val selected: String = "", val showResult: Boolean = false, val isCorrect: Boolean = false,
        val selectedMultiple: Set<String> = emptySet(), val correctCount: Int = 0, val wrongCount: Int = 0,
        val timeSpent: Int = 0, val startTime: Long = 0, val isAnswered: Boolean = false,
    )

    /**
     * Practice type and subject are both part of the key, so each combination keeps separate
     * state: ("order", 1) gives state_order_1, and its per-question keys look like
     * state_order_1_q0.
     */
    fun generatePracticeStateKey(practiceType: String, subjectType: Int) = "state_${practiceType}_$subjectType"

    fun generatePracticeProgressKey(practiceType: String, subjectType: Int) = "progress_${practiceType}_$subjectType"

    /**
     * Both the -1 default and the value written by clearAllQuestionStates map to null, so null
     * means no position to resume, while index 0 is a real position.
     */
    fun checkContinuePractice(stateKey: String): Int? = Prefs.getInt("${stateKey}_index", -1).takeIf { it >= 0 }

    fun savePracticeState(
        stateKey: String, currentIndex: Int, questions: List<TopicForm>, answerMode: Boolean,
        ts: Int, showResult: Boolean, isCorrect: Boolean, collected: Boolean, elapsedSeconds: Int, subjectType: Int,
    ) {
        Prefs.putInt("${stateKey}_index", currentIndex)
        // Only the current question's favourite flag is written, to the object and to the
        // database; an index outside the list skips this step.
        questions.getOrNull(currentIndex)?.let {
            it.isCollect = if (collected) 1 else 0
            TopicService.setCollect(it.id, collected)
        }
    }

    fun saveAnswerState(stateKey: String, state: AnswerState) {
        Prefs.putInt("${stateKey}_index", state.currentIndex)
        // These short names must match loadAnswerState, which reads each one with getX and throws
        // if any is missing.
        Prefs.putString("${stateKey}_answer", JSONObject().put("i", state.currentIndex).put("sel", state.selectedAnswer)
            .put("res", state.showResult).put("exp", state.showExplanation).put("ok", state.isCorrect)
            .put("c", state.correctCount).put("w", state.wrongCount).put("t", state.elapsedSeconds).toString())
        // The selection is split on commas for the multi-select set, so "A,C" gives {A, C};
        // isAnswered becomes true as soon as anything is selected.
        saveQuestionState(stateKey, state.currentIndex, QuestionState(
            state.selectedAnswer, state.showResult, state.isCorrect,
            state.selectedAnswer.split(",").filter { it.isNotBlank() }.toSet(), state.correctCount, state.wrongCount,
            state.elapsedSeconds, System.currentTimeMillis(), state.selectedAnswer.isNotEmpty(),
        ))
    }

    /**
     * Returns null when nothing was saved or after clearAllQuestionStates has emptied the value.
     */
    fun loadAnswerState(stateKey: String): AnswerState? = json("${stateKey}_answer")?.run {
        AnswerState(getInt("i"), getString("sel"), getBoolean("res"), getBoolean("exp"), getBoolean("ok"), getInt("c"), getInt("w"), getInt("t"))
    }

    fun savePracticeProgress(progressKey: String, progress: PracticeProgress) {
        val s = progress.stats
        // Field names mirror loadPracticeProgress; renaming one on either side makes values
        // already saved unreadable.
        Prefs.putString(progressKey, JSONObject().put("c", progress.correctAnswers).put("w", progress.wrongAnswers)
            .put("t", progress.totalTimeSpent).put("total", s.totalQuestions).put("n", s.answeredCount)
            .put("sc", s.correctCount).put("sw", s.wrongCount).put("acc", s.accuracyRate).toString())
    }

    fun loadPracticeProgress(progressKey: String): PracticeProgress? = json(progressKey)?.run {
        PracticeProgress(
            getInt("c"), getInt("w"),
            PracticeProgressStats(getInt("total"), getInt("n"), getInt("sc"), getInt("sw"), getInt("acc")), getLong("t"),
        )
    }

    fun saveQuestionState(stateKey: String, index: Int, state: QuestionState) {
        Prefs.putString("${stateKey}_q$index", JSONObject().put("sel", state.selected).put("res", state.showResult)
            .put("ok", state.isCorrect).put("multi", state.selectedMultiple.joinToString(",")).put("c", state.correctCount)
            .put("w", state.wrongCount).put("t", state.timeSpent).put("start", state.startTime).put("done", state.isAnswered).toString())
    }

    fun getQuestionState(stateKey: String, index: Int): QuestionState = json("${stateKey}_q$index")?.run {
        // The multi text is split on commas with empty pieces dropped, so a saved empty set reads
        // back as empty and not as a set holding "".
        QuestionState(
            getString("sel"), getBoolean("res"), getBoolean("ok"), getString("multi").split(",").filter { it.isNotEmpty() }.toSet(),
            getInt("c"), getInt("w"), getInt("t"), getLong("start"), getBoolean("done"),
        )
    } ?: QuestionState()

    fun getQuestionAnswerStatus(stateKey: String, index: Int): Boolean = getQuestionState(stateKey, index).isAnswered

    /** Forgets the question states, the saved answer state and the saved position. */
    fun clearAllQuestionStates(stateKey: String, count: Int) {
        // count must cover every saved index; records at or beyond it stay in Prefs.
        for (i in 0 until count) Prefs.putString("${stateKey}_q$i", "")
        Prefs.putString("${stateKey}_answer", "")
        Prefs.putInt("${stateKey}_index", -1)
    }

    /**
     * Shared loader: an empty value, which is also the default passed to Prefs, yields null, while
     * a non-empty value that is not JSON throws.
     */
    private fun json(key: String) = Prefs.getString(key, "").takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
}
