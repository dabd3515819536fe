/*
 * Drives the "我的" screen end to end under Robolectric. Each test starts from home through
 * startAtHome, opens the screen through mine(), taps by visible text, and then checks toasts,
 * routes, Prefs values or files the app writes. All helpers share one compose rule, and every tap
 * waits for idle so the next assertion sees the settled UI. Toast checks read only the latest
 * toast, so each check must come straight after the tap that raises it, before another toast can
 * replace it.
 */
package com.quaritra.drive

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.quaritra.drive.service.StudyRecordService
import com.quaritra.drive.util.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MineTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * performScrollTo is wrapped in runCatching because some targets cannot be scrolled to. The
     * click still happens, and the idle wait lets navigation and toasts settle before the caller
     * asserts.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick().also { rule.waitForIdle() }
    private fun toast(text: String) = assertEquals(text, ShadowToast.getTextOfLatestToast())
    /**
     * Going through home first makes the tab reachable from any route. Waiting for "清除缓存" confirms
     * the screen has drawn, since that row is expected on it.
     */
    private fun mine() { rule.go("home"); tap("我的"); rule.waitForText("清除缓存") }
    /**
     * Expects the login form to be showing. It always fills the same phone number, so the name
     * shown afterwards ends in that number's last four digits, "学员 5678".
     */
    private fun login(pw: String) {
        rule.onNodeWithText("手机号").performTextInput("13812345678")
        rule.onNodeWithText("密码").performTextInput(pw)
        tap("登录")
    }

    @Test fun loginLogoutDeactivate() {
        // Checks the order of validation: an empty form fails on the phone number first, then on
        // the missing password, and only then does the login succeed and return to mine.
        rule.startAtHome(); mine(); tap("未登录"); rule.waitForText("登录/注册")
        tap("登录"); toast("请输入正确的手机号")
        rule.onNodeWithText("手机号").performTextInput("13812345678")
        tap("登录"); toast("请输入密码")
        rule.onNodeWithText("密码").performTextInput("pw")
        tap("登录"); toast("登录成功")
        rule.waitForText("学员 5678"); assertEquals("mine", rule.route())
        tap("退出登录"); tap("退出")
        // After logout the account still exists, so the different password "bad" is rejected with
        // "密码错误".
        mine(); rule.waitForText("未登录"); tap("未登录")
        login("bad"); toast("密码错误")
        rule.go("login"); login("pw"); mine(); rule.waitForText("学员 5678")
        tap("注销账号"); tap("确定"); toast("账号已注销")
        mine(); rule.waitForText("未登录")
        // Once the account is deactivated, the same number logs in with a new password. This shows
        // the old credentials no longer apply.
        rule.go("login"); login("new"); toast("登录成功")
    }

    @Test fun clearCache() {
        // Writes 2 * 1048576 bytes (2 MiB) into cacheDir so there is something to clear. After the
        // tap the file must be gone and the size label must read "0.0MB".
        val f = File(rule.activity.cacheDir, "big.bin").apply { writeBytes(ByteArray(2 * 1048576)) }
        rule.startAtHome(); mine()
        tap("清除缓存"); toast("缓存已清除")
        assertFalse(f.exists()); rule.waitForText("0.0MB")
    }

    @Test fun settingsReachQuestionScreen() {
        rule.startAtHome(); mine()
        rule.onNodeWithContentDescription("设置").performClick(); rule.waitForText("答对自动跳转下一题")
        // onNode fails unless exactly one toggleable node matches, so the settings sheet must hold
        // a single switch. Flipping it and choosing "夜间" must store both settings in Prefs.
        rule.onNode(isToggleable()).performClick(); tap("夜间")
        assertTrue(Prefs.getBoolean("setting_auto_next", false))
        assertEquals("night", Prefs.getString("setting_theme", ""))
        // Opening settings from the question screen must show the switch already on, so both
        // screens read the same Prefs key.
        rule.go("question?practiceType=order&subjectType=1")
        rule.onNodeWithContentDescription("设置").performClick(); rule.waitForText("主题选择")
        rule.onNode(isToggleable()).assertIsOn()
    }

    @Test fun feedback() {
        rule.startAtHome(); mine(); tap("意见反馈"); rule.waitForText("请输入您的意见")
        tap("提交"); toast("请输入反馈内容")
        rule.onNodeWithText("请输入您的意见").performTextInput("题目很好")
        rule.onNodeWithText("联系方式（选填）").performTextInput("qq123")
        tap("提交"); toast("感谢您的反馈")
        // The feedback file holds the contact, a tab, the content and a newline. After submitting,
        // the screen returns to mine.
        assertEquals("qq123\t题目很好\n", File(rule.activity.filesDir, "feedback.txt").readText())
        assertEquals("mine", rule.route())
    }

    @Test fun studyRecords() {
        // Checks the empty state before anything is recorded. recordAnswer is then called
        // directly, without going through the UI.
        rule.startAtHome(); rule.go("study_records"); rule.waitForText("暂无学习记录")
        StudyRecordService.recordAnswer(true); StudyRecordService.recordAnswer(false)
        mine(); tap("学习记录")
        // The record row is expected under today's date formatted yyyy-MM-dd with Locale.US, so
        // the digits stay ASCII whatever the default locale is.
        rule.waitForText(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
        // Two recorded answers, one of them right, give "答题 2  正确 1", followed by a duration of 0
        // minutes.
        rule.waitForText("答题 2  正确 1  0 分钟")
    }

    @Test fun webPage() {
        rule.startAtHome(); mine(); tap("用户协议"); rule.waitForText("用户协议")
        assertTrue(rule.route()!!.startsWith("webview"))
        // Walks the view tree recursively looking for a WebView, because an Android View is not
        // reachable through compose text matching.
        fun has(v: View): Boolean = v is WebView || v is ViewGroup && (0 until v.childCount).any { has(v.getChildAt(it)) }
        assertTrue(has(rule.activity.window.decorView))
        // The bare "webview" route, with no arguments, must show the not-found text instead of a
        // page.
        rule.go("webview"); rule.waitForText("页面不存在")
    }
}
