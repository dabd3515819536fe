/*
 * Browses the traffic sign screens from mine, and checks that unknown group or sign names show
 * empty-state text instead of content.
 */
package com.quaritra.drive

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrafficSignsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick().also { rule.waitForIdle() }

    @Test fun browse() {
        // Expects the index to count 3 groups, then opens a group and a sign whose detail text
        // contains "不准按喇叭".
        rule.startAtHome(); tap("我的"); tap("交通标志"); rule.waitForText("3 个")
        tap("禁令标志"); tap("禁止鸣喇叭"); rule.waitForText("不准按喇叭", true)
        // The route reads back as the pattern with its placeholders, not the filled-in values.
        assertEquals("traffic_logo_detail/{group}/{name}", rule.route())
    }

    @Test fun unknown() {
        rule.startAtHome()
        // Uri.encode keeps the non-ASCII name a valid path segment in the route.
        rule.go("traffic_logo_list/${Uri.encode("无此类")}"); rule.waitForText("暂无该类标志")
        rule.go("traffic_logo_detail/${Uri.encode("禁令标志")}/x"); rule.waitForText("未找到该标志")
    }
}
