/*
 * Compose UI tests that run the app's screens under Robolectric at a fixed phone size and drive
 * them by their visible Russian labels. Each test starts the app through the launchApp rule
 * helper, sometimes with a seeded subscription code from StubServers. It then taps, waits for
 * text, and checks the result in one of two places: the repository's flow, saved link, mode or
 * favourites, or the intents that Robolectric's shadow recorded. Some tests edit StubServers.data
 * mid-test, and the stub server answers from the edited records on the next request. After each
 * test the apps are closed and AppAutoUpdater is dismissed.
 */
package net.drabevik.turravpn.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsActions
import net.drabevik.turravpn.TestHost
import net.drabevik.turravpn.core.model.ConnectionMode
import net.drabevik.turravpn.core.update.AppAutoUpdater
import net.drabevik.turravpn.core.update.UpdateStage
import net.drabevik.turravpn.state.AppFlow
import net.drabevik.turravpn.stubs.StubServers
import net.drabevik.turravpn.ui.screens.OnboardingPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers pin a 411×891 dp screen at xxhdpi, so every test lays the screens out at the same
 * phone size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ScreensUiTest {
    /**
     * An empty compose rule launches no activity of its own; the UI exists only after launchApp
     * runs, and the rule is then used to find and act on its nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * A getter, so each use reads TestHost.app afresh instead of holding one instance across
     * tests.
     */
    private val app get() = TestHost.app

    @After
    fun tearDown() {
        closeApps()
        // AppAutoUpdater is reached as a single object, so its stage outlives a test; dismissing
        // it keeps an update prompt from one test out of the next.
        AppAutoUpdater.dismiss()
    }

    /**
     * Drains Robolectric's queue of started activities up to the first ACTION_VIEW and returns
     * that intent's data string. Activities queued before it are consumed. generateSequence stops
     * at the first null, so an empty queue without a view intent gives null. For example, a
     * settings intent followed by a view intent yields the view's URL and leaves the queue empty.
     */
    private fun nextBrowserUrl(): String? =
        generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun skippingTheSlidesMarksThemDone() {
        rule.launchApp(onboarded = false)
        rule.tap("Пропустить")
        // The welcome screen's subscription button shows the skip navigated past all slides.
        rule.onNodeWithText("У меня есть подписка").assertExists()
        // The flag is read back through the application context, so the skip must have stored it,
        // not only changed the screen.
        assertTrue(OnboardingPrefs.isDone(app))
    }

    @Test
    fun welcomeOpensTheSiteAndTheCheckout() {
        rule.launchApp()
        rule.tap("Купить на сайте")
        // The first view intent after the tap must open the buy section of the site in the
        // browser.
        assertEquals("https://buy.vendor.example/#buy", nextBrowserUrl())
        rule.tap("Купить")
        // The checkout lists both seeded tariffs, Безлимит and Стандарт, once their data arrives
        // from the stub server.
        rule.awaitText("Безлимит")
        rule.onNodeWithText("Стандарт").assertExists()
    }

    @Test
    fun activationNeedsInputAndRefusesAnUntrustedLink() {
        rule.launchApp()
        rule.tap("У меня есть подписка")
        // With the link field still empty, activation is disabled.
        rule.onNodeWithText("Активировать").assertIsNotEnabled()
        // The host begins with the allowed subscription name but ends in another domain. The
        // expected refusal shows the app looks at where the host ends, not at whether it contains
        // the allowed name.
        rule.onNode(hasSetTextAction()).performTextInput("https://sub.vpnprovider.example.evil.io/demo")
        rule.tap("Активировать")
        rule.awaitText("Недопустимая ссылка подписки. Используйте ссылку с vpnprovider.example или vpnprovider-alt.example.")
        // A refused link is never saved.
        assertNull(app.repository.savedSubscriptionUrl())
    }

    @Test
    fun anExpiredSubscriptionOffersRenewalOrAnotherOne() {
        // "expired" is the seeded subscriber whose expiry lies three days before seeding.
        rule.launchApp(savedLink = "expired")
        rule.awaitText("Подписка закончилась")
        // The expired state is held as NoSubscription in the repository, not only shown on screen.
        assertEquals(AppFlow.NoSubscription, app.repository.flow.value)
        rule.tap("На сайте")
        // Renewal goes to a different shop page than the welcome screen's buy button.
        assertEquals("https://buy.shop.example/#buy", nextBrowserUrl())
        rule.tap("Другая подписка")
        // Choosing another subscription leads back to activation.
        rule.awaitText("Активация")
    }

    @Test
    fun checkingAgainAfterARenewalReachesMain() {
        rule.launchApp(savedLink = "expired")
        rule.awaitText("Проверить снова")
        // Renews the stub record in place: expiry becomes now plus 7 × 86,400 = 604,800 seconds,
        // so the server reports an active subscription on the next check.
        StubServers.data.subscribers.first { it.code == "expired" }.expireUnix = System.currentTimeMillis() / 1000 + 7 * 86_400
        rule.tapAndHoldTheServers("Проверить снова", screenText = "Подписка закончилась")
        // The check finishes asynchronously, so the flow must first leave Loading before Main can
        // be asserted.
        TestHost.waitFor("the check") { app.repository.flow.value != AppFlow.Loading }
        assertEquals(AppFlow.Main, app.repository.flow.value)
        rule.awaitText("Подключить")
        // No hint from the expired state may survive the renewal.
        assertNull(app.repository.statusHint.value)
    }

    @Test
    fun continueAfterSigningOutRestoresTheSavedSubscription() {
        // "links" is the seeded subscriber whose server answers with base64 share links instead of
        // JSON configs.
        rule.launchApp(savedLink = "links")
        rule.awaitText("Подключить")
        rule.onNodeWithContentDescription("Настройки").performSemanticsAction(SemanticsActions.OnClick)
        rule.tap("Выйти")
        // After the first tap two nodes read "Выйти"; the one at index 1 is clicked to confirm the
        // sign-out.
        rule.onAllNodesWithText("Выйти")[1].performSemanticsAction(SemanticsActions.OnClick)
        // Signing out keeps the saved link, so "Продолжить" on the welcome page returns to the
        // main screen without a new activation.
        rule.tapAndHoldTheServers("Продолжить", screenText = "Быстрый и приватный VPN")
        rule.awaitText("Подключить")
        assertNull(app.repository.statusHint.value)
    }

    @Test
    fun serverSearchFavouritesAndLockedServers() {
        rule.launchApp(savedLink = "demo")
        rule.awaitText("Серверы ›")
        rule.tap("Серверы ›")
        // The seeded US node's name carries "🔒 только платно"; clicking it leaves the mode at
        // Smart, so a locked server is never selected.
        rule.onNodeWithText("🔒 только платно").performSemanticsAction(SemanticsActions.OnClick)
        assertEquals(ConnectionMode.Smart, app.repository.mode.value)
        // Stars the first row. The favourites heading and isFavorite on the first server's tag
        // together show that this star belongs to the first entry of repository.servers.
        rule.onAllNodesWithText("☆")[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.awaitText("ИЗБРАННОЕ")
        assertTrue(app.repository.isFavorite(app.repository.servers.value.first().tag))
        // "zzz" matches no seeded server name, so the search shows its empty message.
        rule.onNode(hasSetTextAction()).performTextInput("zzz")
        rule.awaitText("Ничего не нашли")
    }

    @Test
    fun deletingTheSubscriptionInSettingsForgetsTheLink() {
        rule.launchApp(savedLink = "demo")
        rule.awaitText("Подключить")
        rule.onNodeWithContentDescription("Настройки").performSemanticsAction(SemanticsActions.OnClick)
        rule.tap("Удалить подписку")
        rule.tap("Удалить")
        rule.awaitText("У меня есть подписка")
        assertNull(app.repository.savedSubscriptionUrl())
        // Deleting the link sends the flow back to Welcome, not to NoSubscription.
        assertEquals(AppFlow.Welcome, app.repository.flow.value)
    }

    @Test
    fun settingsResetsTheDeviceIdAndInstallsAnUpdate() {
        TestHost.forgetFileProviderRoots()
        rule.launchApp(savedLink = "demo")
        rule.awaitText("Подключить")
        val before = app.hwid.getHwid()
        rule.onNodeWithContentDescription("Настройки").performSemanticsAction(SemanticsActions.OnClick)
        // Settings shows the first eight characters of the hardware id in upper case; an id
        // starting "a1b2c3d4-" appears as "A1B2C3D4".
        rule.onNodeWithText(before.take(8).uppercase()).assertExists()
        rule.tap("Сбросить ID устройства")
        rule.tap("Сбросить")
        val after = app.hwid.getHwid()
        // Waiting for the new prefix shows the screen refreshed after the reset.
        rule.awaitText(after.take(8).uppercase())
        // The reload asked the subscription server with the new id, which took a free slot.
        TestHost.waitFor("new device bound") { StubServers.data.subscribers.first { it.code == "demo" }.devices.any { it.hwid == after } }

        // Equals the seed value; setting it here makes sure the check below finds version 52.
        StubServers.data.latestVersionCode = 52
        rule.tap("Проверить обновления")
        rule.awaitText("Скачать и открыть")
        rule.tap("Скачать и открыть")
        // The wait covers the download. peek leaves the intent queued, and an activity with the
        // APK MIME type is the installer being opened.
        TestHost.waitFor("installer") { shadowOf(app).peekNextStartedActivity()?.type == "application/vnd.android.package-archive" }
    }

    @Test
    fun subscriptionManagementShowsTheCabinet() {
        rule.launchApp(savedLink = "demo")
        // The seeded demo subscription ends 30 days after seeding, shown as 30 days left; tapping
        // it opens the subscription cabinet.
        rule.awaitText("Осталось 30 дн.")
        rule.tap("Осталось 30 дн.")
        // The demo account's balance of 15,000 kopeks shows as 150 ₽.
        rule.awaitText("150 ₽")
        // Demo's traffic limit is 100 GB; a substring match is used because the node's text is
        // longer than this.
        rule.onNodeWithText("из 100 ГБ", substring = true).assertExists()
        // The seeded device of the demo subscription is listed.
        rule.awaitText("Pixel 8")
        // The 10 GB pack costs 9,900 kopeks (99 ₽), which the 150 ₽ balance covers; the stub
        // server then raises the limit from 100 to 110 GB.
        rule.tap("+10 ГБ · 99 ₽")
        rule.awaitText("Трафик +10 ГБ добавлен.")
    }

    @Test
    fun aNewerVersionAsksForTheInstallPermission() {
        // 52 is also the stub update server's seeded code, which UpdateTest checks as newer than
        // the build.
        rule.launchApp(latestVersion = 52)
        rule.awaitText("Доступна версия 1.6.11")
        rule.tap("Разрешить")
        // Allowing opens the system screen that lets this app install unknown packages.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        rule.tap("Позже")
        // "Позже" drops the prompt and returns the updater to Idle.
        assertEquals(UpdateStage.Idle, AppAutoUpdater.stage.value)
    }
}
