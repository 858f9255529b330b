/*
 * Compose UI tests on a landscape TV configuration. They check that a first launch on TV goes
 * straight to QR sign-in instead of the slides, and that the main shell's side navigation moves
 * between the subscription, settings and home screens.
 */
package net.drabevik.turravpn.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import net.drabevik.turravpn.ui.util.isTelevision
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class TvUiTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() = closeApps()

    @Test
    fun tvSkipsTheSlidesAndOffersTheQrFirst() {
        rule.launchApp(onboarded = false)
        // Confirms the "television" qualifier in @Config took effect before anything TV-specific
        // is checked.
        assertTrue(isTelevision())
        rule.tap("Войти по QR")
        rule.onNodeWithText("Отсканируйте QR в Happ").assertExists()
    }

    @Test
    fun tvMainShellHasTheLeftRail() {
        rule.launchApp(savedLink = "demo")
        rule.awaitText("Подписка")
        rule.tap("Настройки")
        rule.awaitText("Сбросить ID устройства")
        rule.tap("Главная")
        rule.awaitText("Подключить")
    }
}
