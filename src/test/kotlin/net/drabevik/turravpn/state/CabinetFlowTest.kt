/*
 * Drives the subscription cabinet and the email checkout through the app's state holders, against
 * the stub servers. It covers sign-in by the demo subscription, reading balance, traffic and
 * devices, buying traffic from the balance or through a top-up, lowering the device limit,
 * unbinding a device, and paying a tariff after an email login. Tests change the stub's data
 * directly, for example marking a top-up paid, then wait until the app's state flows show the
 * result.
 */
package net.drabevik.turravpn.state

import kotlinx.coroutines.runBlocking
import net.drabevik.turravpn.TestHost
import net.drabevik.turravpn.TestHost.waitFor
import net.drabevik.turravpn.core.cabinet.CheckoutStep
import net.drabevik.turravpn.core.cabinet.PaymentSecurity
import net.drabevik.turravpn.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CabinetFlowTest {
    /**
     * These are getters, so each use reads the current TestHost app and the live stub subscriber.
     * Assertions on demo therefore see the server-side values that the app's requests changed.
     */
    private val app get() = TestHost.app
    private val manage get() = app.subscriptionManage
    private val demo get() = StubServers.data.subscribers.first { it.code == "demo" }

    @Before
    fun setUp() {
        StubServers.start()
    }

    /**
     * Activates the demo code, refreshes the cabinet, and waits until details have arrived and
     * loading has ended. Tests thus start from a signed-in, settled state.
     */
    private fun signedIn() {
        runBlocking { app.repository.activate("demo") }
        manage.refresh()
        waitFor("cabinet data") { manage.details.value != null && !manage.loading.value }
    }

    /**
     * Waits for this exact message with loading finished, then dismisses it so a later
     * expectMessage cannot match the old one.
     */
    private fun expectMessage(text: String) {
        waitFor("message $text, not ${manage.message.value}") { manage.message.value == text && !manage.loading.value }
        manage.dismissMessage()
    }

    @Test
    fun subscriptionLinkSignsInAndShowsBalanceTrafficAndDevices() {
        signedIn()
        assertTrue(manage.authenticated.value)
        // The balance starts at 15,000 kopeks, and the purchase amounts below are measured against
        // it.
        assertEquals(15_000, manage.balanceKopeks.value)
        with(manage.details.value!!) {
            assertEquals(100, trafficLimitGb)
            assertEquals(12.0, trafficUsedGb, 0.001)
            assertEquals(3, deviceLimit)
            assertEquals("Стандарт", tariffName)
        }
        assertEquals(listOf(10, 50, 100), manage.trafficPackages.value.map { it.gb })
        // The seeded phone and this device, bound when the subscription was fetched.
        assertEquals(listOf("Pixel 8", app.hwid.deviceModel), manage.devices.value.map { it.name })
    }

    @Test
    fun aSessionTheServerForgotSignsInAgainBySubscription() {
        signedIn()
        // Both token stores are emptied inside one block synchronized on StubServers. refresh must
        // then obtain tokens again by signing in with the subscription, and the wait ends once a
        // new access token exists.
        synchronized(StubServers) { StubServers.data.accessTokens.clear(); StubServers.data.refreshTokens.clear() }
        manage.refresh()
        waitFor("signed in again") { StubServers.data.accessTokens.isNotEmpty() && !manage.loading.value }
        assertNull(manage.message.value)
        assertTrue(manage.authenticated.value)
    }

    @Test
    fun trafficIsBoughtFromTheBalanceOrWaitsForATopUp() {
        signedIn()
        // Buying 10 GB takes the balance from 15,000 to 5,100 kopeks, so it costs 9,900, and the
        // stub's limit rises from 100 to 110.
        manage.purchaseTraffic(10)
        expectMessage("Трафик +10 ГБ добавлен.")
        assertEquals(5_100, manage.balanceKopeks.value)
        assertEquals(110, demo.trafficLimitGb)

        // 100 GB costs more than the 5,100 left, so a top-up is opened for the 44,800-kopek
        // shortfall (448 ₽ in the status text). The price is 5,100 + 44,800 = 49,900, and the
        // limit stays 110 until the top-up is paid.
        manage.purchaseTraffic(100)
        waitFor("payment page") { manage.paymentWaiting.value && manage.paymentUrl.value != null }
        assertTrue(PaymentSecurity.isSafePaymentUrl(manage.paymentUrl.value))
        assertEquals("Не хватает 448 ₽. Оплатите — трафик добавится сам.", manage.paymentStatusText.value)
        val topUp = StubServers.data.topUps.values.single()
        assertEquals(44_800, topUp.amountKopeks)
        assertEquals(110, demo.trafficLimitGb)

        // The provider confirms the payment (test-only): the waiting purchase completes by itself.
        topUp.paid = true
        // Once the top-up is paid, the waiting purchase spends the whole 49,900, leaving 0, and
        // the limit goes from 110 to 210.
        waitFor("traffic bought") { !manage.paymentWaiting.value && manage.details.value?.trafficLimitGb == 210 }
        assertEquals(0, manage.balanceKopeks.value)
        assertEquals("Трафик +100 ГБ добавлен.", manage.message.value)
        assertEquals(false, manage.paymentWaiting.value)
    }

    @Test
    fun deviceLimitIsLoweredNoFurtherThanTheDevicesInUseAndADeviceIsUnbound() {
        signedIn()
        // Lowering by 1 takes the limit from 3 to 2. Lowering by 5 more is refused, since two
        // devices are bound.
        manage.reduceDevices(1)
        expectMessage("Лимит устройств: 2")
        assertEquals(2, demo.deviceLimit)
        manage.reduceDevices(5)
        expectMessage("Чтобы увеличить лимит — нажмите «Докупить».")

        // Unbinding the other seeded device by its HWID leaves only this device, both in the stub
        // and in the app's list.
        manage.kickDevice("a1b2c3d4-0000-4000-8000-000000000001")
        expectMessage("Устройство отключено")
        assertEquals(listOf(app.hwid.getHwid()), demo.devices.map { it.hwid })
        assertEquals(1, manage.devices.value.size)
    }

    @Test
    fun cabinetCheckoutSignsInByEmailAndPaysThroughATopUp() {
        val checkout = app.checkout
        // A wrong password is answered with an alert; the right one moves the checkout to the
        // tariff step.
        checkout.loginEmail("fresh@vpnprovider.example", "wrong")
        waitFor("refusal") { checkout.alert.value?.message == "Неверный email или пароль" }

        checkout.loginEmail("fresh@vpnprovider.example", "fresh-pass")
        waitFor("tariffs") { checkout.step.value == CheckoutStep.Tariff }
        assertEquals(listOf("Стандарт", "Безлимит"), checkout.tariffs.value.map { it.name })
        assertEquals(listOf("platega", "wata"), checkout.paymentMethods.value.map { it.id })
        assertEquals(5_000, checkout.purchaseOptions.value!!.balanceKopeks)

        // The selected method becomes platega, the first one listed. The top-up of 14,900 kopeks
        // equals the 19,900 passed to selectTariff less the 5,000 balance.
        checkout.selectTariff(1, 30, 19_900)
        assertEquals("platega", checkout.selectedMethod.value)
        checkout.pay()
        waitFor("payment page") { checkout.paymentWaiting.value }
        assertEquals(14_900, StubServers.data.topUps.values.single().amountKopeks)
        assertEquals(CheckoutStep.Payment, checkout.step.value)

        // Once the top-up is paid, the checkout reaches Done with a subscription link that passes
        // isSafeSubscriptionUrl.
        StubServers.data.topUps.values.single().paid = true
        waitFor("subscription") { checkout.step.value == CheckoutStep.Done }
        assertTrue(PaymentSecurity.isSafeSubscriptionUrl(checkout.subscriptionUrl.value))

        // Logging out returns to the Login step and clears the stored access token.
        checkout.logout()
        assertEquals(CheckoutStep.Login, checkout.step.value)
        assertNull(app.cabinetTokens.accessToken)
    }
}
