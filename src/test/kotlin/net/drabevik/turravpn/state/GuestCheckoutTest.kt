/*
 * Follows a guest purchase made without an account. The landing is loaded, a tariff, period and
 * device count are chosen, and a payment choice opens the provider's page while the app keeps the
 * purchase token. One test completes the purchase directly; the other cancels first and recovers
 * the paid purchase through checkPendingPurchases. Both end with the delivered subscription link
 * saved and no pending tokens left.
 */
package net.drabevik.turravpn.state

import kotlinx.coroutines.runBlocking
import net.drabevik.turravpn.TestHost
import net.drabevik.turravpn.TestHost.waitFor
import net.drabevik.turravpn.core.cabinet.GuestCheckoutStep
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
class GuestCheckoutTest {
    private val app get() = TestHost.app
    private val guest get() = app.guestCheckout

    @Before
    fun setUp() {
        StubServers.start()
    }

    /** Landing loaded, Стандарт for 90 days on 3 devices, paid by СБП: waiting for the provider. */
    private fun payForThreeDevices(): String {
        guest.bootstrap()
        waitFor("landing") { guest.tariffs.value.isNotEmpty() && !guest.loading.value }
        // The unlimited tariff is offered first.
        assertEquals(2, guest.selectedTariffId.value)
        assertEquals(listOf("platega", "wata"), guest.paymentMethods.value.map { it.id })

        guest.selectTariff(guest.tariffs.value.first { it.name == "Стандарт" })
        guest.selectPeriod(90)
        guest.selectDevices(3)
        val plan = guest.currentPlan()!!
        // The expected total is 49,900 + 2 × 5,000 × 3 = 79,900 kopeks.
        assertEquals(49_900 + 2 * 5_000 * 3, plan.totalKopeks)
        guest.goToPayment()
        // Choices are built for that total and the highlighted one is paid; the purchase record
        // later shows method platega.
        val choices = guest.buildPaymentChoices(plan.totalKopeks)
        assertEquals(listOf("СБП", "Банковская карта", "Криптовалюта", "Карта / СБП"), choices.map { it.title })
        guest.payChoice(choices.first { it.highlighted })
        waitFor("payment page") { guest.paymentWaiting.value && guest.paymentUrl.value != null }
        assertTrue(PaymentSecurity.isSafePaymentUrl(guest.paymentUrl.value))
        // The stub holds exactly one purchase, and its key is the token the tests use to look it
        // up.
        return StubServers.data.purchases.keys.single()
    }

    @Test
    fun aGuestPurchaseWaitsUnpaidAndEndsDoneWithTheSubscriptionSaved() {
        val token = payForThreeDevices()
        val purchase = StubServers.data.purchases.getValue(token)
        assertEquals("platega", purchase.method)
        assertEquals(3, purchase.devices)
        // The landing token is stored while the purchase is open, and is cleared once the purchase
        // reaches Done.
        assertEquals(token, app.cabinetTokens.loadLandingToken())
        // While the purchase is unpaid, a status refresh reports waiting and the step stays
        // Payment.
        guest.refreshPaymentStatus()
        waitFor("status") { guest.paymentStatus.value == "Ждём подтверждение оплаты от платёжной системы…" }
        assertEquals(GuestCheckoutStep.Payment, guest.step.value)

        // The provider confirms the payment (test-only).
        purchase.paid = true
        guest.refreshPaymentStatus()
        waitFor("Done") { guest.step.value == GuestCheckoutStep.Done && app.cabinetTokens.loadLandingToken() == null }
        // The delivered account supplies both the saved subscription link and the guest cabinet
        // password.
        val account = purchase.delivered!!
        assertEquals(account.subscriber!!.url, app.repository.savedSubscriptionUrl())
        assertEquals(account.password, app.repository.guestCabinetPassword())
        assertTrue(app.repository.guestPendingTokens().isEmpty())
    }

    @Test
    fun aCancelledPurchasePaidLaterIsRecoveredByThePendingCheck() {
        val token = payForThreeDevices()
        // Cancelling puts the token on the pending list. A check made while it is still unpaid
        // saves nothing and keeps the token.
        guest.cancelPayment()
        assertEquals(listOf(token), app.repository.guestPendingTokens())
        runBlocking { guest.checkPendingPurchases() }
        assertNull(app.repository.savedSubscriptionUrl())
        assertEquals(listOf(token), app.repository.guestPendingTokens())

        // After the payment, the check alone delivers the subscription and empties the list,
        // without any screen involved.
        StubServers.data.purchases.getValue(token).paid = true
        runBlocking { guest.checkPendingPurchases() }
        assertEquals(StubServers.data.purchases.getValue(token).delivered!!.subscriber!!.url, app.repository.savedSubscriptionUrl())
        assertTrue(app.repository.guestPendingTokens().isEmpty())
    }
}
