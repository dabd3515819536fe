/*
 * Exercises the question screen on the ordered practice route for subject 1. It covers judge and
 * multi-choice answers, moving between questions, the progress sheet, settings, stars, recite mode
 * and resuming. Expected questions come from getOrderPracticeTopics(1) and are indexed to match
 * the on-screen numbering, so tapping "12" reaches t[11]. Taps fire the OnClick semantics action
 * on the first node with the text. Counts are read from the "答对 n  答错 m" summary, and stored state
 * is checked through TopicService, its topicDao and Prefs.
 */
package com.quaritra.drive

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.test.espresso.Espresso
import com.quaritra.drive.data.model.PracticeMode
import com.quaritra.drive.service.TopicService
import com.quaritra.drive.util.Prefs
import com.quaritra.drive.viewmodel.SubjectViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class QuestionScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Invokes the click handler through semantics rather than injecting a touch, then waits for
     * idle.
     */
    private fun SemanticsNodeInteraction.tap() { performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle() }
    /**
     * Takes the first match because the same text can sit on more than one node.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().tap()
    /**
     * Two spaces separate the parts, so the expected summary must match that spacing exactly.
     */
    private fun counts(c: Int, w: Int) = rule.waitForText("答对 $c  答错 $w")
    /**
     * Ordered practice for subject 1, the route every test here opens.
     */
    private val order = "question?practiceType=order&subjectType=1"

    @Test fun answerNavigateSettingsStarAndResume() {
        rule.startAtHome()
        val t = SubjectViewModel.getOrderPracticeTopics(1)
        rule.go(order); rule.waitForText(t[0].question)
        tap("正确"); counts(1, 0)                                    // judge, right
        tap("下一题"); rule.waitForText(t[1].question)
        tap("正确"); counts(1, 1)                                    // judge, wrong
        tap("☆"); tap("下一题"); rule.waitForText(t[2].question)     // star, then leave it with next
        assertTrue(TopicService.getAllCollectedTopics().any { it.id == t[1].id })
        tap("上一题"); rule.waitForText(t[1].question); rule.waitForText("★")
        rule.onNodeWithContentDescription("答题进度").tap()          // sheet grid jump
        tap("12"); rule.waitForText(t[11].question)                  // multi, answer ABC
        listOf("饮酒后驾驶", "驾驶与准驾车型不符的车", "使用伪造号牌").forEach { tap(it) }
        // The submit label counts the chosen options, so three picks make it "提交 (3项)".
        tap("提交 (3项)"); counts(2, 1)
        rule.onNodeWithContentDescription("设置").tap()              // settings kept in Prefs
        rule.onNode(isToggleable()).tap()
        // Finds the slider at 50 on a 0 to 100 range and sets it to 80. That value must then
        // appear as setting_font_scale in Prefs.
        rule.onNode(androidx.compose.ui.test.hasProgressBarRangeInfo(androidx.compose.ui.semantics.ProgressBarRangeInfo(50f, 0f..100f)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(80f) }
        tap("夜间"); tap("×")
        assertEquals(true, Prefs.getBoolean("setting_auto_next", false))
        assertEquals(80, Prefs.getInt("setting_font_scale", 0)); assertEquals("night", Prefs.getString("setting_theme", ""))
        tap("8"); rule.waitForText(t[7].question)                    // single, right -> auto next
        // With auto-next now on, one right answer both raises the right count and moves to t[8]
        // without a next tap.
        tap("12个月"); counts(3, 1); rule.waitForText(t[8].question)
        // The "9/size" counter opens the progress screen. Popping back must restore question 9 and
        // its counts.
        tap("9/${t.size}"); assertTrue(rule.route()!!.startsWith("question_progress"))
        rule.runOnUiThread { rule.activity.navController.popBackStack() }
        rule.waitForText(t[8].question); counts(3, 1)                // restored after returning
        tap("‹"); assertTrue(rule.route()!!.startsWith("practice_result"))
        // Only t[1] was answered wrong, so one wrong question must be stored for subject 1.
        assertEquals(1, TopicService.topicDao.getWrongQuestionStats(1).totalWrongQuestions)
        rule.go("favorites"); rule.waitForText(t[1].question)
        // Reopening with saved progress offers restart or continue. Continuing must land on t[8],
        // the last question shown.
        rule.go(order); rule.waitForText("重新开始"); tap("继续")
        rule.waitForText(t[8].question); counts(3, 1)
    }

    @Test fun reciteClearAndRestart() {
        rule.startAtHome()
        val t = SubjectViewModel.getOrderPracticeTopics(1)
        rule.go(order); rule.waitForText(t[0].question)
        tap("背题"); tap("正确"); tap("错误")                         // recite mode: taps record nothing
        assertEquals(0, TopicService.topicDao.getStudyTotals().answered)
        tap("答题"); tap("正确"); counts(1, 0)
        tap("清空做题记录"); counts(0, 0)                             // the sheet's "clear records"
        assertEquals("做题记录已清空", ShadowToast.getTextOfLatestToast())
        assertEquals(0, TopicService.topicDao.getStudyTotals().answered)
        // After clearing, t[0] is answered right and t[1] wrong, which gives one of each.
        tap("正确"); tap("下一题"); tap("正确"); counts(1, 1)
        tap("2/${t.size}"); rule.waitForText("重新开始"); tap("重新开始")  // restart from the answer-progress screen
        rule.waitForText(t[0].question); counts(0, 0)
        // Restarting must erase the stored answers, not only reset the position.
        assertEquals(0, TopicService.topicDao.getStudyTotals().answered)
    }

    @Test fun autoNextYieldsToAMoveMadeFirst() {
        rule.startAtHome(); Prefs.putBoolean("setting_auto_next", true)
        val t = SubjectViewModel.getOrderPracticeTopics(1)
        rule.go(order); rule.waitForText(t[0].question)
        // A manual clock lets "下一题" land before the auto-next delay runs out. The 2-second advance
        // then lets any pending auto move fire. If that move still acted, the counter would pass
        // "2/size".
        rule.mainClock.autoAdvance = false
        tap("正确"); tap("下一题"); rule.mainClock.advanceTimeBy(2_000)   // right, then next within the delay
        rule.mainClock.autoAdvance = true
        rule.waitForText(t[1].question); rule.waitForText("2/${t.size}")
    }

    @Test fun resumeShowsEachQuestionsOwnState() {
        rule.startAtHome()
        val t = SubjectViewModel.getOrderPracticeTopics(1)
        rule.go(order); rule.waitForText(t[0].question)
        // Stars t[0], answers it and moves on before leaving. This creates the progress that the
        // resume dialog offers.
        tap("☆"); tap("正确"); tap("下一题"); tap("‹")
        rule.go(order); rule.waitForText("重新开始")
        Espresso.pressBack(); rule.waitForIdle(); tap("‹")            // the dialog dismissed, then left: the star stays
        assertTrue(TopicService.getAllCollectedTopics().any { it.id == t[0].id })
        val undone = "question?practiceType=undone&subjectType=1"
        // The undone list starts at t[1] because t[0] was answered above.
        rule.go(undone); rule.waitForText(t[1].question)
        tap("错误"); tap("下一题"); tap("错误"); tap("上一题"); tap("‹")
        rule.go(undone); rule.waitForText(t[3].question)               // the list has moved up by two
        rule.onNodeWithContentDescription("答题进度").tap(); tap("2")  // a grid jump to a question not yet answered
        rule.waitForText(t[4].question); tap("正确")
        // The answer given in the undone list is read back under PracticeMode.ORDER as "A", the
        // choice the judge button "正确" records.
        assertEquals("A", TopicService.topicDao.topics("id = ?", t[4].id)[0].getAnswer(PracticeMode.ORDER))
    }

    @Test fun emptyList() {
        rule.startAtHome()
        rule.go("question?practiceType=wrong&subjectType=1"); rule.waitForText("暂无题目")
        // With no wrong questions, the empty state's "返回" must lead back to home.
        tap("返回"); assertEquals("home", rule.route())
    }
}
