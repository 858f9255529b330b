/*
 * Exercises app.repository's activation and start-up against the stub subscription server. A
 * trusted link or code fills the servers and opens Main, while refused inputs raise
 * SubscriptionException with a kind and a message. bootstrap picks the flow from the saved link,
 * and keeps Main from a cached copy when the server cannot answer.
 */
package net.drabevik.turravpn.state

import kotlinx.coroutines.runBlocking
import net.drabevik.turravpn.TestHost
import net.drabevik.turravpn.core.subscription.SubscriptionErrorKind
import net.drabevik.turravpn.core.subscription.SubscriptionException
import net.drabevik.turravpn.stubs.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SubscriptionFlowTest {
    private val repo get() = TestHost.app.repository

    @Before
    fun setUp() {
        StubServers.start()
    }

    /**
     * Runs activate and returns its exception as a SubscriptionException. If activation succeeds,
     * the null result fails the cast and the test errors.
     */
    private fun failure(input: String): SubscriptionException =
        runCatching { runBlocking { repo.activate(input) } }.exceptionOrNull() as SubscriptionException

    @Test
    fun activatingATrustedLinkFillsServersSavesTheLinkAndOpensMain() = runBlocking {
        repo.activate("https://sub.vpnprovider.example/demo")
        assertEquals(AppFlow.Main, repo.flow.value)
        assertEquals("https://sub.vpnprovider.example/demo", repo.savedSubscriptionUrl())
        val info = repo.subscriptionInfo.value!!
        assertEquals("TurraProxy", info.title)
        // The total is 100 shifted left by 30, that is 100 × 2^30 bytes, or 100 GiB.
        assertEquals(100L shl 30, info.userInfo!!.total)
        assertEquals(30, info.userInfo!!.daysLeft)
        // The auto-balancer entry is dropped; the locked one stays, marked.
        assertEquals(6, repo.servers.value.size)
        assertEquals(listOf("🇺🇸 США 🔒 только платно"), repo.servers.value.filter { it.isLocked }.map { it.tag })
        // Connectable servers leave out the locked one: 6 − 1 = 5.
        assertEquals(5, repo.connectableServers().size)
        // The server bound this device by the HWID header.
        val hwid = TestHost.app.hwid.getHwid()
        assertTrue(StubServers.data.subscribers.first { it.code == "demo" }.devices.any { it.hwid == hwid })
    }

    @Test
    fun shareLinkSubscriptionsActivateToo() = runBlocking {
        // The code links serves share links rather than JSON configs, and the server order is kept
        // as given.
        repo.activate("links")
        assertEquals(AppFlow.Main, repo.flow.value)
        assertEquals("Turra Links", repo.subscriptionInfo.value!!.title)
        assertEquals(listOf("NL", "DE", "FI", "RU"), repo.servers.value.map { it.countryCode })
    }

    @Test
    fun refusedActivationsSayWhy() {
        val expired = failure("expired")
        assertEquals(SubscriptionErrorKind.Expired, expired.kind)
        assertEquals("Срок действия подписки истёк.", expired.message)
        assertEquals("Подписка не найдена. Проверьте ссылку или код.", failure("nosuchcode").message)
        // A link on another host is refused as InvalidUrl before anything is saved, and the flow
        // stays Loading.
        val untrusted = failure("https://sub.other-provider.example/demo")
        assertEquals(SubscriptionErrorKind.InvalidUrl, untrusted.kind)
        assertTrue(untrusted.message!!.startsWith("Недопустимая ссылка подписки."))
        assertNull(repo.savedSubscriptionUrl())
        assertEquals(AppFlow.Loading, repo.flow.value)
    }

    @Test
    fun bootstrapPicksTheFlowFromWhatIsSaved() = runBlocking {
        // With nothing saved, bootstrap shows Welcome.
        repo.bootstrap()
        assertEquals(AppFlow.Welcome, repo.flow.value)

        repo.saveSubscriptionUrl("demo")
        repo.bootstrap()
        assertEquals(AppFlow.Main, repo.flow.value)
        assertFalse(repo.servers.value.isEmpty())

        // The subscription server can't give it now: the cached copy keeps Main, with a hint.
        StubServers.data.subscribers.removeIf { it.code == "demo" }
        // The test expects bootstrap after signOut to still reach Main, so here the saved link and
        // its cached copy outlive signOut.
        repo.signOut()
        repo.bootstrap()
        assertEquals(AppFlow.Main, repo.flow.value)
        assertEquals("Нет связи с сервером подписки — работаем из сохранённой копии.", repo.statusHint.value)

        repo.signOut()
        // An expired subscription leads to NoSubscription rather than Main.
        repo.saveSubscriptionUrl("expired")
        repo.bootstrap()
        assertEquals(AppFlow.NoSubscription, repo.flow.value)
    }
}
