/*
 * Checks the launch flow end to end. On a first launch the app goes from splash to onboarding,
 * with splash removed from the back stack. After onboarding is confirmed, a second activity
 * launched over the same app state goes from splash straight to home.
 */
package com.quaritra.drive

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun firstLaunchOnboardsLaterLaunchGoesHome() {
        rule.waitUntil(10_000) { rule.route() == "onboarding" }
        assertNull(rule.activity.navController.previousBackStackEntry) // splash popped
        rule.onNodeWithText("开始使用").performClick()
        rule.waitUntil(10_000) { rule.route() == "home" }

        val later = ActivityScenario.launch(MainActivity::class.java)
        val seen = mutableListOf<String?>()
        // Each poll appends the later activity's current route, so distinct() afterwards lists
        // every route it passed through; splash followed by home means onboarding was skipped.
        rule.waitUntil(10_000) {
            later.onActivity { seen += it.navController.currentDestination?.route }
            seen.last() == "home"
        }
        later.onActivity { assertNull(it.navController.previousBackStackEntry) }
        assertEquals(listOf("splash", "home"), seen.distinct())

        rule.go("favorites") // QuestionRoute with practiceType defaulting to "collect"
        assertEquals("collect", rule.activity.navController.currentBackStackEntry?.arguments?.getString("practiceType"))
    }
}
