/*
 * Provides the compose-rule extensions that every test class here relies on: reading the current
 * route, waiting for text, navigating on the UI thread and reaching home.
 */
package com.quaritra.drive

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

fun AppRule.route(): String? = activity.navController.currentDestination?.route

/**
 * Polls for up to 10 s until at least one node shows the text. With substring set, a node whose
 * text merely contains it also counts.
 */
fun AppRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

fun AppRule.go(route: String) {
    // The navigation call runs on the UI thread, and waitForIdle lets the new destination compose
    // before the caller looks at it.
    runOnUiThread { activity.navController.navigate(route) }
    waitForIdle()
}

/** Waits past the splash, passes the onboarding if it shows, waits for home. */
fun AppRule.startAtHome() {
    waitUntil(10_000) { route() != "splash" }
    if (route() == "onboarding") onNodeWithText("开始使用").performClick()
    waitUntil(10_000) { route() == "home" }
}
