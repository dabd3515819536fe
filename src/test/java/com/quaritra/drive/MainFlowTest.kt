/*
 * Drives the app's UI through Compose test nodes: onboarding, every home entry and practice-menu
 * item, chapter practice, the progress grid, the result screens and a handed-in mock exam. The
 * helpers cover the common steps: tap scrolls a text node into view, clicks it and waits for idle;
 * arg reads an argument of the current back-stack entry; back pops on the UI thread; shown reports
 * whether any node carries the text.
 */
package com.quaritra.drive

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.quaritra.drive.util.Prefs
import com.quaritra.drive.viewmodel.SubjectViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick().also { rule.waitForIdle() }
    private fun arg(key: String) = rule.activity.navController.currentBackStackEntry?.arguments?.get(key)
    private fun back() { rule.runOnUiThread { rule.activity.navController.popBackStack() }; rule.waitForIdle() }
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun onboardingToHome() {
        rule.waitForText("开始使用"); rule.onNodeWithText("开始使用").performClick(); rule.waitForText("顺序练习")
        assertEquals("home", rule.route())
        assertFalse(Prefs.getBoolean("first_launch", true))
    }

    @Test fun homeReachesEveryEntry() {
        rule.startAtHome()
        tap("科目四")
        listOf(
            "顺序练习" to "order", "随机练习" to "random", "今日十题" to "daily", "随机二十题" to "random20",
            "专项练习" to "practice/", "模拟考试" to "simulation_exam/", "错题本" to "wrong_book",
            "精选500题" to "choice500/", "难题攻克" to "hard_question/", "考前密卷" to "secrecy/",
            "交通标志" to "traffic_logo_category", "我的" to "mine"
        ).forEach { (label, target) ->
            tap(label)
            val r = rule.route()!!
            // Question routes are checked through their practiceType argument. Every other entry
            // is checked by the start of its route, with the label as the failure message.
            if (r.startsWith("question")) assertEquals(target, arg("practiceType")) else assertEquals(label, true, r.startsWith(target))
            // Routes with a subjectType placeholder must receive 4, the subject picked above, as
            // an Int argument.
            if ("{subjectType}" in r) assertEquals(label, 4, arg("subjectType"))
            back()
        }
    }

    @Test fun practiceMenu() {
        rule.startAtHome(); tap("专项练习")
        listOf(
            "单选题" to "single", "多选题" to "multi", "判断题" to "judge", "图片题" to "image", "未做题" to "undone",
            "随机二十题" to "random20", "今日十题" to "daily", "案例二十题" to "case20", "我的收藏" to "collect", "我的错题" to "wrong"
        ).forEach { (label, type) -> tap(label); assertEquals(type, arg("practiceType")); back() }
        back(); tap("科目四"); tap("专项练习"); tap("多选题")              // subject 4: by type through the category list
        // 3 is the topicType the data tests use for multi-choice questions.
        assertEquals("type", arg("catType")); assertEquals("3", arg("catValue")); rule.waitForText("多选")
    }

    @Test fun chapterPractised() {
        rule.startAtHome()
        tap("专项练习"); tap("道路通行条件及通行规定"); tap("开始练习")
        // The first question shown must be the first subject-1 topic of that chapter in order.
        rule.waitForText(SubjectViewModel.getOrderPracticeTopics(1).first { it.chapter == "道路通行条件及通行规定" }.question)
        assertEquals("chapter", arg("catType"))
        // onFirst picks one node when more than one shows the arrow.
        rule.onAllNodesWithText("‹").onFirst().performClick(); rule.waitForIdle(); tap("再练一次")
        assertTrue(rule.route()!!.startsWith("chapter_questions"))                  // again from its own list
    }

    @Test fun progressJump() {
        rule.startAtHome()
        val topics = SubjectViewModel.getOrderPracticeTopics(1)
        tap("顺序练习"); rule.waitForText(topics[0].question)
        // Two nodes can read 1/N; excluding the one described as answer progress selects the
        // other.
        rule.onNode(hasText("1/${topics.size}") and !hasContentDescription("答题进度")).performClick(); rule.waitForIdle()
        assertEquals("question_progress/{practiceType}/{subjectType}/{currentIndex}", rule.route())
        // Grid labels are one-based, so 3 opens topics[2].
        tap("3"); rule.waitForText(topics[2].question)
    }

    @Test fun practiceResult() {
        rule.startAtHome(); rule.go("practice_result/order/1/10/6/2/75")
        // 75% matches 6 correct out of 6 + 2 answered, and 01:15 matches 75 seconds.
        listOf("75%", "10 题", "6 题", "2 题", "01:15").forEach { rule.waitForText(it) }
        tap("再练一次"); assertEquals("order", arg("practiceType"))
    }

    @Test fun mockExamHandedIn() {
        rule.startAtHome()
        val topics = SubjectViewModel.getOrderPracticeTopics(1)
        tap("模拟考试")
        repeat(2) {
            // The paper's order isn't fixed, so the question on screen is found by matching each
            // subject-1 question text.
            val t = topics.first { shown(it.question) }
            val opts = if (t.topicType == 1) t.judgeOptions() else t.decodedOptions()
            // Taps the option text for each letter of the standard answer; judge questions take
            // their texts from judgeOptions.
            t.decodedStandardAnswer().split(",").forEach { l -> tap(opts.first { it.first == l }.second) }
            if (t.topicType == 3) tap("确认")
            tap("下一题")
        }
        RuntimeEnvironment.setQualifiers("+land"); rule.waitForIdle()            // a turn keeps the paper
        tap("交卷")
        // After the first tap two nodes read 交卷, and the one inside the dialog confirms.
        rule.onNode(hasText("交卷") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("考试不合格")
        // Each question is worth 100 / paper size points, so on a 20-question paper two right
        // answers give 200 / 20 = 10.
        rule.waitForText("${200 / minOf(20, topics.size)} 分")
        assertEquals(2, arg("correct"))
        rule.go("exam_result/1/90/20/18/2/30"); rule.waitForText("考试合格")               // 90 passes
    }
}
