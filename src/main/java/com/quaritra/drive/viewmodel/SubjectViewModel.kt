/*
 * Selects question lists for each practice mode by passing SQL-style conditions and arguments to
 * TopicService's topic DAO. It also keeps the secrecy-paper answer counts for each subject in
 * Prefs, under keys suffixed with the subject number.
 */
package com.quaritra.drive.viewmodel

import com.quaritra.drive.data.model.TopicForm
import com.quaritra.drive.service.TopicService
import com.quaritra.drive.util.Prefs

object SubjectViewModel {
    data class SecrecyStats(val answered: Int = 0, val correct: Int = 0)

    /** The list the question screen shows, read by the progress grid. */
    var currentPracticeQuestions: List<TopicForm> = emptyList()

    private val dao get() = TopicService.topicDao

    /**
     * The tag is wrapped in commas for the LIKE match, so it only matches when stored with commas
     * on both sides: ",sprint,high," holds sprint, but "sprintx" does not match sprint.
     */
    private fun tagged(subjectType: Int, tag: String) = dao.topics("subject = ? AND tags LIKE ?", subjectType, "%,$tag,%")

    fun getOrderPracticeTopics(subjectType: Int) = dao.topics("subject = ?", subjectType)

    fun selectSprintTopicLists(subjectType: Int) = tagged(subjectType, "sprint")

    fun getAllWrongPracticeTopics() = dao.topics("id IN (SELECT topic_id FROM wrong)")

    fun getAllCollectedTopics() = TopicService.getAllCollectedTopics()

    /** A random paper of up to 20 questions from the subject's bank. */
    fun getExamTopics(subjectType: Int) = getOrderPracticeTopics(subjectType).shuffled().take(20)

    fun selectChoice500TopicLists(subjectType: Int, type: String) = tagged(subjectType, type)

    fun selectSecrecyTopicLists(subjectType: Int) = tagged(subjectType, "secrecy")

    /**
     * Reads both counters and then writes them back; from 0/0, one correct call followed by one
     * wrong call gives answered 2 and correct 1.
     */
    fun updateSecrecyStats(subjectType: Int, topicId: Int, answer: String, correct: Boolean) {
        val s = getSecrecyStats(subjectType)
        Prefs.putInt("secrecy_answered_$subjectType", s.answered + 1)
        Prefs.putInt("secrecy_correct_$subjectType", s.correct + if (correct) 1 else 0)
    }

    fun getSecrecyStats(subjectType: Int) =
        SecrecyStats(Prefs.getInt("secrecy_answered_$subjectType", 0), Prefs.getInt("secrecy_correct_$subjectType", 0))
}
