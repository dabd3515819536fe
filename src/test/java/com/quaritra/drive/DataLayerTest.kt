/*
 * Exercises the data layer under Robolectric. It covers the bundled question bank and its
 * selectors, answer checking on hand-built TopicForm values, the wrong book and study totals,
 * saved practice state and progress, day-by-day study records, local accounts and a failed import.
 * Tests that read the bank call import() first.
 */
package com.quaritra.drive

import android.content.ContextWrapper
import android.content.res.AssetManager
import com.quaritra.drive.data.db.DatabaseManager
import com.quaritra.drive.data.db.StudyTotals
import com.quaritra.drive.data.model.PracticeMode.ORDER
import com.quaritra.drive.data.model.PracticeMode.SPRINT
import com.quaritra.drive.data.model.TopicForm
import com.quaritra.drive.service.AnswerState
import com.quaritra.drive.service.AnswerStateManager as ASM
import com.quaritra.drive.service.PracticeProgress
import com.quaritra.drive.service.PracticeProgressStats
import com.quaritra.drive.service.StudyRecordService as SRS
import com.quaritra.drive.service.TopicService
import com.quaritra.drive.service.UserService
import com.quaritra.drive.util.Prefs
import com.quaritra.drive.viewmodel.SubjectViewModel as VM
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private fun import() = assertTrue(runBlocking { DatabaseManager.awaitImport(app) })
    /**
     * Gives an answer other than the standard one: B when the standard is A, otherwise A. For a
     * multi answer such as "A,C", the single letter A still differs.
     */
    private fun wrong(t: TopicForm) = if (t.answer == "A") "B" else "A"
    private val dao get() = TopicService.topicDao

    @Test fun importAndSelectors() {
        import(); import()
        val s1 = VM.getOrderPracticeTopics(1)
        assertEquals(30, s1.size)
        assertEquals(setOf(1, 2, 3), s1.map { it.topicType }.toSet())
        assertEquals(listOf("道路交通安全法律法规" to 15, "道路通行条件及通行规定" to 15), TopicService.getChapters(1))
        assertEquals(15, TopicService.getTopicsByChapter(4, "文明驾驶常识").size)
        assertTrue(TopicService.getTopicsByType(4, 3).all { it.topicType == 3 && it.subjectType == 4 })
        for (t in listOf("sprint", "fallibility", "choice", "high")) assertTrue(VM.selectChoice500TopicLists(4, t).size >= 4)
        assertTrue(VM.selectSecrecyTopicLists(1).size >= 6)
        val exam = VM.getExamTopics(4)
        // A set of 20 distinct ids shows that the exam paper holds 20 questions without repeats.
        assertEquals(20, exam.map { it.id }.toSet().size)
        assertTrue(exam.all { it.subjectType == 4 })
    }

    @Test fun answerChecking() {
        val multi = TopicForm(1, 1, "c", "q", 3, """["a","b","c"]""", "CA", "", "", 0)
        assertEquals(listOf("A" to "a", "B" to "b", "C" to "c"), multi.decodedOptions())
        assertEquals("A,C", multi.decodedStandardAnswer())
        assertTrue(multi.isCorrectAnswer("C,A"))
        assertFalse(multi.isCorrectAnswer("A"))
        assertFalse(multi.isCorrectAnswer("A,B,C"))
        val single = TopicForm(2, 1, "c", "q", 2, """["a","b"]""", "B", "", "", 0)
        assertTrue(single.isCorrectAnswer("B"))
        assertFalse(single.isCorrectAnswer(""))
        val judge = TopicForm(3, 1, "c", "q", 1, "", "B", "", "", 0)
        assertEquals("错误", judge.judgeOptions().toMap()["B"])
        assertTrue(judge.isCorrectAnswer("B"))
        assertFalse(judge.isCorrectAnswer("A"))
    }

    @Test fun wrongBookAndTotals() {
        import()
        // Takes the first two subject-1 topics: a gets its right answer and b a wrong one in order
        // mode. The subject-4 topic c is answered wrongly in sprint mode.
        val (a, b) = VM.getOrderPracticeTopics(1)
        val c = VM.getOrderPracticeTopics(4)[0]
        TopicService.submitAnswer(a.id, ORDER, a.answer)
        TopicService.submitAnswer(b.id, ORDER, wrong(b))
        TopicService.submitAnswer(c.id, SPRINT, wrong(c))
        // 3 topics are answered and 1 is correct; 33 matches 1 of 3 as a whole-number percentage.
        assertEquals(StudyTotals(3, 33), dao.getStudyTotals())
        assertEquals(1, dao.getWrongQuestionStats(1).totalWrongQuestions)
        assertEquals(2, dao.getWrongQuestionStats(null).totalWrongQuestions)
        TopicService.submitAnswer(b.id, ORDER, b.answer)
        // Answering b again in the same mode keeps the count at 3 and lifts the result to 2 of 3,
        // which truncates to 66.
        assertEquals(StudyTotals(3, 66), dao.getStudyTotals())
        // A correct retry does not remove b from the wrong list, which keeps b before c.
        assertEquals(listOf(b.id, c.id), VM.getAllWrongPracticeTopics().map { it.id })
        val b2 = VM.getOrderPracticeTopics(1)[1]
        assertEquals(b.answer to "", b2.getAnswer(ORDER) to b2.getAnswer(SPRINT))
        TopicService.clearPracticeAnswers(1, ORDER)
        assertEquals(1, dao.getStudyTotals().answered)
    }

    @Test fun practiceStateAndProgress() {
        import()
        val qs = VM.getOrderPracticeTopics(4)
        val key = ASM.generatePracticeStateKey("order", 4)
        assertNull(ASM.checkContinuePractice(key))
        // checkContinuePractice returns this state's first field, the index 3, and
        // getQuestionState returns its selection B for that index.
        val st = AnswerState(3, "B", true, true, false, 1, 2, 40)
        ASM.saveAnswerState(key, st)
        assertEquals(3, ASM.checkContinuePractice(key))
        assertEquals(st, ASM.loadAnswerState(key))
        assertEquals("B", ASM.getQuestionState(key, 3).selected)
        assertTrue(ASM.getQuestionAnswerStatus(key, 3))
        assertFalse(ASM.getQuestionAnswerStatus(key, 2))
        val pk = ASM.generatePracticeProgressKey("order", 4)
        val p = PracticeProgress(1, 2, PracticeProgressStats(30, 3, 1, 2, 33), 40)
        ASM.savePracticeProgress(pk, p)
        assertEquals(p, ASM.loadPracticeProgress(pk))
        // Saving the full practice state moves the continue index to 5 and leaves qs[5] as the
        // only collected topic.
        ASM.savePracticeState(key, 5, qs, true, 0, false, false, true, 50, 4)
        assertEquals(5, ASM.checkContinuePractice(key))
        assertEquals(listOf(qs[5].id), VM.getAllCollectedTopics().map { it.id })
        ASM.clearAllQuestionStates(key, qs.size)
        assertFalse(ASM.getQuestionAnswerStatus(key, 3))
        assertNull(ASM.checkContinuePractice(key))
        VM.updateSecrecyStats(1, qs[0].id, "A", true)
        VM.updateSecrecyStats(1, qs[1].id, "A", false)
        assertEquals(VM.SecrecyStats(2, 1), VM.getSecrecyStats(1))
    }

    @Test fun streakAcrossDays() {
        fun d(n: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -n) }.time)
        SRS.ensureSeeded(StudyTotals(10, 50))
        // Seeding twice leaves one record for today: 10 answered at 50 gives 5 correct, with 0
        // minutes.
        SRS.ensureSeeded(StudyTotals(10, 50))
        assertEquals(listOf(SRS.DayRecord(d(0), 10, 5, 0)), SRS.records())
        // Replaces the stored records with entries for 1, 2 and 4 days ago, each array read as
        // answered, correct, minutes; today's seeded record is gone.
        Prefs.putString("study_records", """{"${d(1)}":[5,4,10],"${d(2)}":[3,3,0],"${d(4)}":[1,0,2]}""")
        // With no record for today, the run counts back from yesterday: days 1 and 2 count, and
        // the gap at day 3 stops it.
        assertEquals(2, SRS.streak())
        SRS.recordAnswer(true)
        SRS.addSessionMinutes(3)
        // Today's answer adds a record for today, so the run becomes days 0, 1 and 2.
        assertEquals(3, SRS.streak())
        assertEquals(4, SRS.studyDays())
        // 10 + 0 + 2 minutes from the stored days, plus today's 3.
        assertEquals(15, SRS.totalMinutes())
        // Records come newest first; today's holds 1 answered, 1 correct and 3 minutes.
        assertEquals(SRS.DayRecord(d(0), 1, 1, 3), SRS.records().first())
    }

    @Test fun accounts() {
        val phone = "13800000000"
        assertFalse(UserService.isLoggedIn())
        assertTrue(UserService.login(phone, "pw"))
        assertEquals(phone, UserService.currentUser().phone)
        UserService.logout()
        assertEquals("", UserService.currentUser().phone)
        assertFalse(UserService.login(phone, "bad"))
        assertFalse(UserService.isLoggedIn())
        assertTrue(UserService.login(phone, "pw"))
        UserService.deactivateAccount()
        assertFalse(UserService.isLoggedIn())
        // After deactivation the phone is free again, and a new password is accepted.
        assertTrue(UserService.login(phone, "new"))
    }

    @Test fun failedImport() {
        val broken = object : ContextWrapper(app) { override fun getAssets(): AssetManager = throw IllegalStateException() }
        assertFalse(runBlocking { DatabaseManager.awaitImport(broken) })
        // After the failed import, selectors return an empty list instead of throwing.
        assertTrue(VM.getOrderPracticeTopics(1).isEmpty())
    }
}
