/*
 * Runs the app through MainActivity's Compose screens on a Robolectric device with fixed screen
 * qualifiers, using the AppUi helpers to launch, tap and wait. The tests cover the onboarding
 * slides, activation by link, server choice, and VPN connect with a re-apply when the server
 * changes. They also cover a guest purchase paid in the browser, and a deep link that only
 * prefills activation. Each test ends by closing the launched activities and stopping the VPN, so
 * LibXray.runningConfig and VpnManager state do not carry into the next test.
 */
package net.drabevik.turravpn.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.assertTextContains
import libXray.LibXray
import net.drabevik.turravpn.TestHost
import net.drabevik.turravpn.core.model.VpnState
import net.drabevik.turravpn.state.AppFlow
import net.drabevik.turravpn.stubs.StubServers
import net.drabevik.turravpn.ui.screens.OnboardingPrefs
import net.drabevik.turravpn.vpn.VpnManager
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainFlowUiTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app get() = TestHost.app

    /**
     * Screens close first, then VpnManager.stop is requested, then TestHost runs the services
     * started so far, so the stop is carried out before the next test.
     */
    @After
    fun tearDown() {
        closeApps()
        VpnManager.stop(app)
        TestHost.runStartedServices()
    }

    /**
     * Reads the address of the first vnext entry of the config's first outbound, or null when
     * there is no config. This is how the tests tell which server Xray is running.
     */
    private fun host(config: String?) = config?.let { org.json.JSONObject(it).getJSONArray("outbounds").getJSONObject(0) }
        ?.optJSONObject("settings")?.optJSONArray("vnext")?.getJSONObject(0)?.getString("address")

    @Test
    fun firstStartShowsTheSlidesThenWelcome() {
        // onboarded = false puts the slides in front of Welcome, and finishing them marks
        // onboarding done.
        rule.launchApp(onboarded = false)
        rule.onNodeWithText("Шифруем трафик и скрываем IP").assertExists()
        rule.tap("Далее")
        rule.onNodeWithText("Автовыбор найдёт лучший").assertExists()
        rule.tap("Далее")
        rule.tap("Начать")
        rule.onNodeWithText("У меня есть подписка").assertExists()
        assertTrue(OnboardingPrefs.isDone(app))
        assertEquals(AppFlow.Welcome, app.repository.flow.value)
    }

    @Test
    fun activatingALinkReachesMainWithItsServers() {
        rule.launchApp()
        rule.tap("У меня есть подписка")
        rule.onNode(hasSetTextAction()).performTextInput("https://sub.vpnprovider.example/demo")
        rule.tap("Активировать")
        // The connect button appearing means Main has loaded with the subscription's servers.
        rule.awaitText("Подключить")
        assertEquals(AppFlow.Main, app.repository.flow.value)
        rule.onNodeWithText("Осталось 30 дн.").assertExists()
        rule.tap("Серверы ›")
        // The list shows 6 locations, the same count SubscriptionFlowTest expects for the demo
        // subscription, locked entry included.
        rule.onNodeWithText("ВСЕ ЛОКАЦИИ · 6").assertExists()
        rule.onNodeWithText("Германия Wi-Fi").assertExists()
    }

    @Test
    fun theHomeToggleConnectsAfterConsentAndAPickWhileConnectedReapplies() {
        // savedLink = demo starts straight into Main from the saved code. The chosen server's name
        // is awaited on the home screen before connecting.
        val scenario = rule.launchApp(savedLink = "demo")
        rule.awaitText("Подключить")
        rule.tap("Серверы ›")
        rule.tap("Германия Wi-Fi")
        rule.awaitText("Германия Wi-Fi")

        rule.tap("Подключить")
        // The system asks for VPN consent; the user allows it.
        scenario.onActivity { activity ->
            val consent = shadowOf(activity).nextStartedActivityForResult
            // The consent request is read as the next activity started for result, and is answered
            // with RESULT_OK and an empty Intent.
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        }
        rule.awaitText("Подключено")
        assertEquals(VpnState.Connected, VpnManager.state.value)
        // The running config's host is the chosen server's host.
        assertEquals("de1.nodes.vpnprovider.example", host(LibXray.runningConfig))

        rule.tap("Серверы ›")
        rule.tap("Финляндия LTE")
        // Picking another server while connected builds a new running config; the wait ends when
        // its host changes.
        TestHost.waitFor("re-applied") { host(LibXray.runningConfig) == "fi1.nodes.vpnprovider.example" }

        rule.tap("Отключить")
        rule.awaitText("Отключено")
        // Disconnecting leaves no running config.
        assertNull(LibXray.runningConfig)
    }

    @Test
    fun aGuestPurchaseIsPaidInTheBrowserAndConnectsWhenDelivered() {
        rule.launchApp()
        rule.tap("Купить")
        rule.awaitText("Оплатить 299 ₽")
        rule.tap("Оплатить 299 ₽")
        rule.tap("СБП")
        rule.awaitText("Ждём подтверждение оплаты от платёжной системы…")
        // Started activities are read until the first ACTION_VIEW intent, the browser page. first
        // throws if the sequence runs out without one.
        val page = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        val purchase = StubServers.data.purchases.values.single()
        assertEquals(purchase.url, page.dataString)

        // The provider confirms the payment (test-only); the screen checks again when the app resumes.
        purchase.paid = true
        app.guestCheckout.refreshPaymentStatus()
        rule.awaitText("Подписка активна")
        // The Done screen shows the delivered password.
        rule.onNodeWithText("Пароль: ${purchase.delivered!!.password}").assertExists()
        rule.tap("Подключиться")
        rule.awaitText("Подключить")
        assertEquals(AppFlow.Main, app.repository.flow.value)
        // Connecting from there opens Main on the delivered subscription link.
        assertEquals(purchase.delivered!!.subscriber!!.url, app.repository.savedSubscriptionUrl())
    }

    @Test
    fun aDeepLinkOpensActivationPrefilledWithoutActivating() {
        // The sub parameter is the percent-encoded subscription link. It fills the activation
        // field, but nothing is saved or activated.
        rule.launchApp(link = "turravpn://import?sub=https%3A%2F%2Fsub.vpnprovider.example%2Fdemo")
        rule.awaitText("Активация")
        assertEquals(AppFlow.Activation, app.repository.flow.value)
        rule.onNode(hasSetTextAction()).assertTextContains("https://sub.vpnprovider.example/demo")
        assertNull(app.repository.savedSubscriptionUrl())
    }
}
