/*
 * Builds the app's shared objects in onCreate in dependency order: storage, device id, parser, the
 * subscription repository, the cabinet token store and API, and then the three checkout and
 * management repositories. It exposes them through read-only lateinit properties and a static
 * instance. One background scope is handed to the repositories and also drives a subscription
 * refresh loop. clearAllSessions and resetDeviceId act on these objects once onCreate has run.
 */
package net.drabevik.turravpn

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.drabevik.turravpn.core.cabinet.CabinetApi
import net.drabevik.turravpn.core.cabinet.CabinetTokenStore
import net.drabevik.turravpn.core.crash.CrashGuard
import net.drabevik.turravpn.core.device.HwidProvider
import net.drabevik.turravpn.core.storage.CredentialStore
import net.drabevik.turravpn.core.subscription.RemnawaveSubscriptionService
import net.drabevik.turravpn.core.subscription.SubscriptionCache
import net.drabevik.turravpn.core.xray.XrayConfigParser
import net.drabevik.turravpn.state.AppRepository
import net.drabevik.turravpn.state.CheckoutRepository
import net.drabevik.turravpn.state.GuestCheckoutRepository
import net.drabevik.turravpn.state.SubscriptionManageRepository
import net.drabevik.turravpn.vpn.VpnManager

class TurraVpnApp : Application() {
    /**
     * The SupervisorJob keeps one failed child from cancelling the scope or its siblings. Nothing
     * here cancels the scope, so it lasts as long as the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Reading any of these before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var store: CredentialStore
        private set
    lateinit var hwid: HwidProvider
        private set
    lateinit var parser: XrayConfigParser
        private set
    lateinit var repository: AppRepository
        private set
    lateinit var cabinetTokens: CabinetTokenStore
        private set
    lateinit var checkout: CheckoutRepository
        private set
    lateinit var guestCheckout: GuestCheckoutRepository
        private set
    lateinit var subscriptionManage: SubscriptionManageRepository
        private set

    override fun onCreate() {
        super.onCreate()
        // Assigned first, so code that reaches TurraVpnApp.instance during the rest of this setup
        // finds it.
        instance = this
        CrashGuard.install(this)
        store = CredentialStore(this)
        // Runs right after the store is created and before any other object here is given the
        // store.
        store.purgePlainSecrets()
        hwid = HwidProvider(this, store)
        parser = XrayConfigParser()
        repository = AppRepository(
            RemnawaveSubscriptionService(parser, hwid),
            store,
            SubscriptionCache(this, parser),
        )
        cabinetTokens = CabinetTokenStore(store)
        // One CabinetApi and one token store are shared by all three repositories below.
        val cabinetApi = CabinetApi(cabinetTokens)
        checkout = CheckoutRepository(cabinetApi, cabinetTokens, repository, appScope)
        guestCheckout = GuestCheckoutRepository(
            cabinetApi,
            cabinetTokens,
            hwid,
            repository,
            appScope,
        )
        // Created last because it takes guestCheckout.
        subscriptionManage = SubscriptionManageRepository(
            cabinetApi,
            cabinetTokens,
            repository,
            guestCheckout,
            appScope,
        )
        createNotificationChannel()
        VpnManager.clearStaleNotification(this)
        startSubscriptionAutoRefresh()
    }

    private fun startSubscriptionAutoRefresh() {
        // The delay comes first, so the first refresh happens 18,000,000 ms (5 hours) after start.
        // runCatching keeps a failed refresh from ending the loop.
        appScope.launch {
            while (isActive) {
                delay(REFRESH_INTERVAL_MS)
                runCatching { repository.refresh() }
            }
        }
    }

    /** A new HWID for the subscription server; the caller reloads the subscription with it. */
    suspend fun resetDeviceId(): Boolean = withContext(Dispatchers.IO) {
        // A failure in regenerate yields false instead of an exception.
        runCatching { hwid.regenerate() }.isSuccess
    }

    fun clearAllSessions() {
        // For a guest-purchase account, nothing is cleared. Otherwise tokens are cleared first,
        // then the checkout session, then any guest payment.
        if (repository.isGuestPurchaseAccount()) return
        cabinetTokens.clearAll()
        checkout.logout()
        guestCheckout.cancelPayment()
    }

    private fun createNotificationChannel() {
        // Safe to run on every start: an existing channel with this id keeps its importance, and
        // only its name and description can change.
        val channel = NotificationChannel(
            "turravpn_status",
            "Статус VPN",
            NotificationManager.IMPORTANCE_LOW,
        ).apply { setShowBadge(false) }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        lateinit var instance: TurraVpnApp
            private set

        /**
         * 5 × 60 × 60 × 1000 = 18,000,000 ms.
         */
        private const val REFRESH_INTERVAL_MS = 5L * 60 * 60 * 1000 // 5 hours
    }
}
