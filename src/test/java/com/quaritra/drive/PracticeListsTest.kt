/*
 * Checks the list screens that lead into practice: the wrong book, the choice-500 sets, the
 * pre-exam papers and favourites. Each test seeds state either through the UI or directly through
 * TopicService, taking topics from SubjectViewModel. It then taps through by text and checks the
 * question shown and the practiceType argument of the current back-stack entry. back() pops the
 * nav controller on the UI thread, so a test can leave a screen without looking for a back
 * control.
 */
package com.quaritra.drive

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.quaritra.drive.data.model.PracticeMode
import com.quaritra.drive.service.TopicService
import com.quaritra.drive.viewmodel.SubjectViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PracticeListsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Scrolling is not wrapped here, so a target that cannot be scrolled to fails the test.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick().also { rule.waitForIdle() }
    /**
     * Reads a navigation argument of the current entry. It is null when there is no entry or no
     * such key.
     */
    private fun arg(key: String) = rule.activity.navController.currentBackStackEntry?.arguments?.get(key)
    private fun back() { rule.runOnUiThread { rule.activity.navController.popBackStack() }; rule.waitForIdle() }

    @Test fun wrongBook() {
        rule.startAtHome()
        tap("错题本"); rule.waitForText("暂无错题"); back()
        val t = SubjectViewModel.getOrderPracticeTopics(1)[0]
        // Submits whichever of A or B is not the standard answer, so the topic is answered wrong
        // and lands in the wrong book.
        TopicService.submitAnswer(t.id, PracticeMode.ORDER, if (t.decodedStandardAnswer() == "A") "B" else "A")
        // The second wait matches the question as a substring of a row's text.
        tap("我的"); tap("错题本"); rule.waitForText("共 1 题"); rule.waitForText(t.question, true)
        tap("开始练习"); rule.waitForText(t.question)
        assertEquals("wrong", arg("practiceType"))
    }

    @Test fun choice500AndHard() {
        rule.startAtHome(); tap("精选500题")
        // Each label must open a list whose first question is the first of
        // selectChoice500TopicLists for the paired type, and the route must carry that type.
        listOf("冲刺题" to "sprint", "易错题" to "fallibility", "精选题" to "choice", "高频题" to "high").forEach { (label, type) ->
            tap(label); rule.waitForText(SubjectViewModel.selectChoice500TopicLists(1, type)[0].question)
            assertEquals(type, arg("practiceType")); back()
        }
        // The hard-question entry is expected to open the fallibility list.
        back(); tap("难题攻克"); tap("开始练习")
        assertEquals("fallibility", arg("practiceType"))
    }

    @Test fun secrecyFigures() {
        rule.startAtHome(); tap("考前密卷"); rule.waitForText("已答 0 题")
        val t = SubjectViewModel.selectSecrecyTopicLists(1)[0]
        tap("密卷A"); rule.waitForText(t.question)
        // Judge questions (topicType 1) are answered with "正确", and others with the first option's
        // text. The test treats both as answer A.
        rule.onNodeWithText(if (t.topicType == 1) "正确" else t.decodedOptions()[0].second).performClick()
        rule.waitForIdle(); back()
        rule.waitForText("已答 1 题")
        // After one answer, the accuracy is either 100% or 0%, depending on whether A is correct.
        rule.waitForText(if (t.isCorrectAnswer("A")) "正确率 100%" else "正确率 0%")
        val all = SubjectViewModel.selectSecrecyTopicLists(1); val third = all.size / 3   // papers B and C: the next thirds
        tap("密卷B"); rule.waitForText(all[third].question); back()
        // Paper C takes what is left after two integer thirds, so it can be larger than the
        // others. For example, 100 topics give thirds of 33 and a last paper of 34, shown as
        // "1/34".
        tap("密卷C"); rule.waitForText(all[2 * third].question); rule.waitForText("1/${all.size - 2 * third}")
    }

    @Test fun favourites() {
        rule.startAtHome(); rule.go("favorites"); rule.waitForText("暂无题目"); back()
        val t = SubjectViewModel.getOrderPracticeTopics(1)[1]
        // Stars the second order topic directly, so favourites holds exactly one entry.
        TopicService.setCollect(t.id, true)
        tap("我的"); tap("我的收藏"); rule.waitForText(t.question)
        assertEquals("collect", arg("practiceType"))
        rule.onNodeWithText("‹").performClick(); rule.waitForIdle(); back()   // the result, then back to mine
        assertEquals("mine", rule.route())
    }
}
