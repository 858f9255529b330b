package net.drabevik.turravpn.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import net.drabevik.turravpn.MainActivity
import net.drabevik.turravpn.TestHost
import net.drabevik.turravpn.state.AppFlow
import net.drabevik.turravpn.stubs.StubServers
import net.drabevik.turravpn.ui.screens.OnboardingPrefs

/** Opens the app from MainActivity as a user would, against a fresh seed of the replacement servers. */
fun ComposeTestRule.launchApp(
    savedLink: String? = null,
    onboarded: Boolean = true,
    link: String? = null,
    latestVersion: Int = 51,
): ActivityScenario<MainActivity> {
    StubServers.start().latestVersionCode = latestVersion
    val app = TestHost.app
    if (onboarded) OnboardingPrefs.markDone(app)
    savedLink?.let { app.repository.saveSubscriptionUrl(it) }
    val intent = Intent(app, MainActivity::class.java)
    link?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(it)) }
    return ActivityScenario.launch<MainActivity>(intent).also {
        opened += it
        TestHost.waitFor("the start to leave the splash") { app.repository.flow.value != AppFlow.Loading }
        waitForIdle()
    }
}

private val opened = mutableListOf<ActivityScenario<*>>()

/** Closes what [launchApp] opened, so no screen of one test stays composed into the next. */
fun closeApps() {
    opened.forEach { it.close() }
    opened.clear()
}

/** A tap on the control labelled [text] (wherever the scroll put it). */
fun ComposeTestRule.tap(text: String) {
    onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

/** Taps [text] as on a slow network: the replacement servers hold their answers until [screenText] has left the screen. */
fun ComposeTestRule.tapAndHoldTheServers(text: String, screenText: String) = synchronized(StubServers) {
    tap(text)
    TestHost.waitFor("\"$screenText\" to leave the screen") { onAllNodesWithText(screenText).fetchSemanticsNodes().isEmpty() }
}

/** Waits, with the app's background work and services running, until [text] is shown. */
fun ComposeTestRule.awaitText(text: String, timeoutMs: Long = 15_000) {
    try {
        TestHost.waitFor("\"$text\"", timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: AssertionError) {
        println("Screen at the timeout: " + onRoot().printToString())
        throw e
    }
}
