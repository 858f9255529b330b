/*
 * Holds the app's screen state, the current subscription and its servers, the selected server, the
 * connection mode, ping results and stored guest-account data, and publishes each as a read-only
 * StateFlow over a private MutableStateFlow. Subscription loading runs through load, which fetches
 * a bundle, passes it to applyBundle and then writes it to the cache; applyCached feeds a cached
 * bundle through the same applyBundle. bootstrap, restoreSavedSubscription, activate and refresh
 * differ only in retries, cache fallback and which AppFlow they end on. Settings, favorites and
 * guest tokens are kept in the credential store under the companion's keys, with lists stored as
 * newline-joined strings.
 */
package net.drabevik.turravpn.state

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import net.drabevik.turravpn.TurraVpnApp
import net.drabevik.turravpn.core.cabinet.PaymentSecurity
import net.drabevik.turravpn.core.model.ConnectionMode
import net.drabevik.turravpn.core.model.LockedTeasers
import net.drabevik.turravpn.core.model.Server
import net.drabevik.turravpn.core.model.ServerKinds
import net.drabevik.turravpn.core.model.Subscription
import net.drabevik.turravpn.core.model.SubscriptionBundle
import net.drabevik.turravpn.core.storage.CredentialStore
import net.drabevik.turravpn.core.subscription.SubscriptionCache
import net.drabevik.turravpn.core.subscription.SubscriptionErrorKind
import net.drabevik.turravpn.core.subscription.SubscriptionException
import net.drabevik.turravpn.core.subscription.SubscriptionService
import net.drabevik.turravpn.core.subscription.SubscriptionUrlNormalizer

/**
 * Источник истины: подписка → серверы → подключение.
 * Remna Auto из списка серверов исключается.
 */
class AppRepository(
    private val subscription: SubscriptionService,
    private val store: CredentialStore,
    private val cache: SubscriptionCache,
) {
    private val _flow = MutableStateFlow(AppFlow.Loading)
    val flow: StateFlow<AppFlow> = _flow.asStateFlow()

    private val _subscriptionInfo = MutableStateFlow<Subscription?>(null)
    val subscriptionInfo: StateFlow<Subscription?> = _subscriptionInfo.asStateFlow()

    private val _servers = MutableStateFlow<List<Server>>(emptyList())
    val servers: StateFlow<List<Server>> = _servers.asStateFlow()

    private val _selectedServer = MutableStateFlow<Server?>(null)
    val selectedServer: StateFlow<Server?> = _selectedServer.asStateFlow()

    /**
     * Any stored value other than "Manual", including a missing one, starts the app in Smart mode;
     * the value is the name written by setMode.
     */
    private val _mode = MutableStateFlow(
        if (store.get(KEY_MODE) == "Manual") ConnectionMode.Manual else ConnectionMode.Smart,
    )
    val mode: StateFlow<ConnectionMode> = _mode.asStateFlow()

    /** Измеренный пинг по тегу сервера, мс (-1 — недоступен). */
    private val _pings = MutableStateFlow<Map<String, Int>>(emptyMap())
    val pings: StateFlow<Map<String, Int>> = _pings.asStateFlow()

    private val _pinging = MutableStateFlow(false)
    val pinging: StateFlow<Boolean> = _pinging.asStateFlow()

    /** Доступен ли свежий замер (< 60 с). */
    val pingsFresh: Boolean get() = _pings.value.isNotEmpty() &&
        System.currentTimeMillis() - pingsAt < PINGS_TTL_MS

    /**
     * Time of the last completed ping run; it is written from refreshPings and read by pingsFresh
     * on other threads, hence the volatile field.
     */
    @Volatile private var pingsAt = 0L

    /** Избранные серверы (по тегу), персистентно. */
    private val favorites: MutableSet<String> = loadFavorites()

    var rawConfig: String? = null
        private set

    /** Кратковременная подсказка (из кэша после ошибки сети). */
    private val _statusHint = MutableStateFlow<String?>(null)
    val statusHint: StateFlow<String?> = _statusHint.asStateFlow()

    /**
     * Set once a bootstrap or activation has ended in a final state; signOut clears it so the next
     * bootstrap loads again.
     */
    @Volatile private var bootstrapped = false

    /** Загрузка при запуске: до трёх попыток, затем сохранённая копия. */
    suspend fun bootstrap() {
        // Skips the reload only when a previous run succeeded, the Main screen is showing and at
        // least one unlocked server is loaded.
        val alreadyRefreshed = bootstrapped && _flow.value == AppFlow.Main && connectableServers().isNotEmpty()
        if (alreadyRefreshed) return

        _flow.value = AppFlow.Loading
        _statusHint.value = null
        // A stored URL is normalized first; if none is stored, or it is blank, the guest checkout
        // is asked to recover one.
        val saved = migrateStoredSubscriptionUrl(store.get(KEY_SUB))?.takeIf { it.isNotBlank() }
            ?: TurraVpnApp.instance.guestCheckout.recoverSubscriptionUrl()
        if (saved.isNullOrBlank()) {
            bootstrapped = true
            _flow.value = AppFlow.Welcome
            return
        }
        var lastError: Exception? = null
        // Retry timing: a failure on attempt 0 waits 2000 ms, on attempt 1 waits 4000 ms, and
        // after attempt 2 there is no wait, so at most 6 s is spent in delays.
        for (attempt in 0 until BOOTSTRAP_ATTEMPTS) {
            try {
                load(saved, persist = false)
                bootstrapped = true
                _flow.value = if (_subscriptionInfo.value?.isActive == true) AppFlow.Main else AppFlow.NoSubscription
                return
            } catch (e: Exception) {
                lastError = e
                // Only a SubscriptionException marked retryable is retried; any other exception
                // ends the loop on its first failure.
                val retryable = e is SubscriptionException && e.retryable
                if (!retryable) break
                if (attempt < BOOTSTRAP_ATTEMPTS - 1) delay(2000L * (attempt + 1))
            }
        }
        // The cache fallback counts only if the cached bundle yields at least one unlocked server;
        // otherwise the screen is chosen from the last error.
        if (applyCached(saved)) {
            bootstrapped = true
            _statusHint.value = "Нет связи с сервером подписки — работаем из сохранённой копии."
            _flow.value = AppFlow.Main
            return
        }
        bootstrapped = true
        val kind = (lastError as? SubscriptionException)?.kind
        // An expired subscription leads to the purchase screen, and every other failure to the
        // activation screen.
        _flow.value = if (kind == SubscriptionErrorKind.Expired) AppFlow.NoSubscription else AppFlow.Activation
    }

    /** Загрузка по сохранённой ссылке. */
    suspend fun restoreSavedSubscription() {
        // Same path as bootstrap but with a single attempt and no already-loaded shortcut.
        _flow.value = AppFlow.Loading
        _statusHint.value = null
        val saved = migrateStoredSubscriptionUrl(store.get(KEY_SUB))?.takeIf { it.isNotBlank() }
            ?: TurraVpnApp.instance.guestCheckout.recoverSubscriptionUrl()
        if (saved.isNullOrBlank()) {
            _flow.value = AppFlow.Welcome
            return
        }
        try {
            load(saved, persist = false)
            bootstrapped = true
            _flow.value = if (_subscriptionInfo.value?.isActive == true) AppFlow.Main else AppFlow.NoSubscription
        } catch (e: Exception) {
            if (applyCached(saved)) {
                bootstrapped = true
                _statusHint.value =
                    "Нет связи с сервером подписки — работаем из сохранённой копии."
                _flow.value = AppFlow.Main
            } else {
                val kind = (e as? SubscriptionException)?.kind
                _flow.value = if (kind == SubscriptionErrorKind.Expired) AppFlow.NoSubscription else AppFlow.Activation
            }
        }
    }

    /** Активация по ссылке или коду. */
    @Throws(SubscriptionException::class)
    suspend fun activate(urlOrCode: String) {
        // Input is checked before any network request, so rejected input leaves state and storage
        // untouched.
        if (!PaymentSecurity.isTrustedSubscriptionInput(urlOrCode)) {
            throw SubscriptionException(
                SubscriptionErrorKind.InvalidUrl,
                "Недопустимая ссылка подписки. Используйте ссылку с vpnprovider.example или vpnprovider-alt.example.",
            )
        }
        // persist = true stores the URL reported by the fetched bundle, not the raw input, so a
        // code typed by the user becomes the stored link.
        load(urlOrCode, persist = true)
        bootstrapped = true
        _statusHint.value = null
        _flow.value = if (_subscriptionInfo.value?.isActive == true) AppFlow.Main else AppFlow.NoSubscription
    }

    /** Мягкое обновление подписки: при ошибке, если подключаемых серверов нет,
     *  берёт сохранённую копию и показывает подсказку. */
    suspend fun refresh() {
        // Reads the stored URL as is, without the normalization done in bootstrap.
        val url = store.get(KEY_SUB)
        if (url.isNullOrBlank()) return
        try {
            load(url, persist = false)
            _statusHint.value = null
        } catch (e: Exception) {
            // A failed refresh keeps the servers already shown; the cache is used only when none
            // of them is connectable.
            if (connectableServers().isEmpty() && applyCached(url)) {
                _statusHint.value =
                    "Не удалось обновить подписку — оставлен сохранённый список."
            }
        }
    }

    /** Сохранить ссылку без загрузки подписки. */
    fun saveSubscriptionUrl(url: String) {
        // When normalization gives null the raw input is kept; a URL failing the safety check is
        // dropped without any error.
        val normalized = SubscriptionUrlNormalizer.normalize(url) ?: url
        if (!PaymentSecurity.isSafeSubscriptionUrl(normalized)) return
        store.set(KEY_SUB, normalized)
    }

    fun hasSavedSubscription(): Boolean = !store.get(KEY_SUB).isNullOrBlank()
    fun savedSubscriptionUrl(): String? = store.get(KEY_SUB)

    fun clearStatusHint() {
        _statusHint.value = null
    }

    /**
     * Clears only in-memory state; stored URL, selection, cache and guest data stay in the store.
     */
    fun signOut() {
        _subscriptionInfo.value = null
        _servers.value = emptyList()
        _selectedServer.value = null
        rawConfig = null
        bootstrapped = false
        _flow.value = AppFlow.Welcome
    }

    /** Стирает сохранённую ссылку, выбранный сервер и кэш подписки, затем [signOut]. */
    fun forgetSubscription() {
        store.delete(KEY_SUB)
        store.delete(KEY_SELECTED)
        cache.clear()
        signOut()
    }

    fun guestAccountEmail(): String? = store.get(KEY_GUEST_EMAIL)
    fun guestCabinetPassword(): String? = store.get(KEY_GUEST_CABINET_PASS)
    fun guestAutoLoginToken(): String? = store.get(KEY_GUEST_AUTOLOGIN)
    /**
     * The single stored token takes precedence; otherwise the newest entry of the token list is
     * used.
     */
    fun guestPurchaseToken(): String? =
        store.get(KEY_GUEST_PURCHASE_TOKEN) ?: guestPurchaseTokens().firstOrNull()

    fun guestPurchaseTokens(): List<String> =
        store.get(KEY_GUEST_PURCHASE_TOKENS)
            ?.split('\n')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()

    fun guestPendingTokens(): List<String> =
        store.get(KEY_GUEST_PENDING_TOKENS)
            ?.split('\n')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            .orEmpty()

    fun rememberPendingPurchase(token: String) {
        if (token.isBlank()) return
        // The new token goes first and duplicates are removed, so with stored [a, b] remembering b
        // gives [b, a]; the list is cut to the 10 newest.
        val next = (listOf(token) + guestPendingTokens())
            .distinct()
            .take(MAX_PURCHASE_TOKENS)
        store.set(KEY_GUEST_PENDING_TOKENS, next.joinToString("\n"))
    }

    fun forgetPendingPurchase(token: String) {
        // Deletes the key when the last token goes, so an absent key and an empty list mean the
        // same.
        val next = guestPendingTokens().filterNot { it == token }
        if (next.isEmpty()) {
            store.delete(KEY_GUEST_PENDING_TOKENS)
        } else {
            store.set(KEY_GUEST_PENDING_TOKENS, next.joinToString("\n"))
        }
    }

    private fun rememberPurchaseToken(token: String) {
        val next = (listOf(token) + guestPurchaseTokens())
            .distinct()
            .take(MAX_PURCHASE_TOKENS)
        store.set(KEY_GUEST_PURCHASE_TOKENS, next.joinToString("\n"))
    }

    fun isGuestPurchaseAccount(): Boolean {
        val email = guestAccountEmail()
        // An account counts as guest either by its email suffix or by having any purchase token.
        if (email?.endsWith("@guest.example", ignoreCase = true) == true) return true
        return !guestPurchaseToken().isNullOrBlank()
    }

    fun hasCabinetRecoveryData(): Boolean =
        !guestPurchaseToken().isNullOrBlank() ||
            !guestAutoLoginToken().isNullOrBlank() ||
            !guestCabinetPassword().isNullOrBlank()

    fun saveGuestAccountInfo(
        email: String,
        cabinetPassword: String? = null,
        autoLoginToken: String? = null,
        purchaseToken: String? = null,
    ) {
        // The email is always overwritten, while a null or blank optional value leaves the
        // previously stored one in place.
        store.set(KEY_GUEST_EMAIL, email)
        cabinetPassword?.takeIf { it.isNotBlank() }?.let { store.set(KEY_GUEST_CABINET_PASS, it) }
        autoLoginToken?.takeIf { it.isNotBlank() }?.let { store.set(KEY_GUEST_AUTOLOGIN, it) }
        purchaseToken?.takeIf { it.isNotBlank() }?.let {
            store.set(KEY_GUEST_PURCHASE_TOKEN, it)
            // The purchase token is kept both as the current token and at the head of the token
            // history.
            rememberPurchaseToken(it)
        }
    }

    fun setFlow(flow: AppFlow) {
        _flow.value = flow
    }

    private fun migrateStoredSubscriptionUrl(url: String?): String? {
        if (url.isNullOrBlank()) return url
        // Returns the normalized form even when it is not safe enough to store; if normalization
        // gives null the original is returned.
        val n = SubscriptionUrlNormalizer.normalize(url) ?: return url
        if (n != url && PaymentSecurity.isSafeSubscriptionUrl(n)) {
            store.set(KEY_SUB, n)
        }
        return n
    }

    private suspend fun load(urlOrCode: String, persist: Boolean) {
        // Order matters: the bundle is cached only after applyBundle accepts it, so a rejected
        // bundle never reaches the cache.
        val bundle = subscription.fetch(urlOrCode)
        applyBundle(bundle, persist)
        cache.save(bundle)
    }

    private fun applyCached(urlOrCode: String): Boolean {
        val bundle = cache.load(urlOrCode) ?: return false
        applyBundle(bundle, persist = false)
        return connectableServers().isNotEmpty()
    }

    private fun applyBundle(bundle: SubscriptionBundle, persist: Boolean) {
        // Only https URLs go through the safety check; the check throws before any state is
        // changed.
        if (bundle.subscription.url.startsWith("https://", true) &&
            !PaymentSecurity.isSafeSubscriptionUrl(bundle.subscription.url)
        ) {
            throw SubscriptionException(
                SubscriptionErrorKind.InvalidUrl,
                "Недопустимая ссылка подписки.",
            )
        }
        _subscriptionInfo.value = bundle.subscription
        // Remna Auto entries are removed before locked teasers are marked, so they never appear in
        // servers.
        val withTeasers = LockedTeasers.markFromSubscription(ServerKinds.withoutRemnaAuto(bundle.servers))
        _servers.value = withTeasers
        rawConfig = bundle.rawConfig
        if (persist) store.set(KEY_SUB, bundle.subscription.url)

        val saved = store.get(KEY_SELECTED)
        val connectable = withTeasers.filter { !it.isLocked }
        // Restores the saved server by tag if it is still unlocked, otherwise takes the first
        // unlocked server, or null when none is unlocked.
        _selectedServer.value = connectable.firstOrNull { it.tag == saved } ?: connectable.firstOrNull()
    }

    fun selectServer(server: Server, mode: ConnectionMode) {
        // Locked teasers cannot be selected; the call then changes neither selection nor mode.
        if (server.isLocked) return
        _selectedServer.value = server
        setMode(mode)
        store.set(KEY_SELECTED, server.tag)
    }

    /** Серверы без заблокированных тизеров. */
    fun connectableServers(): List<Server> = _servers.value.filter { !it.isLocked }

    fun useSmart() { setMode(ConnectionMode.Smart) }

    private fun setMode(mode: ConnectionMode) {
        _mode.value = mode
        store.set(KEY_MODE, mode.name)
    }

    /**
     * TCP-замер пинга по всем доступным серверам (3 пробы, медиана, таймаут 2.5 с).
     * Результат — в [pings] (мс; -1 — недоступен).
     */
    suspend fun refreshPings() {
        // A call made while a run is marked in progress returns at once without measuring.
        if (_pinging.value) return
        _pinging.value = true
        try {
            val targets = connectableServers()
            // Each server is probed in its own IO coroutine and coroutineScope waits for all of
            // them, so a run lasts about as long as the slowest server.
            val result = coroutineScope {
                targets.map { server ->
                    async(Dispatchers.IO) { server.tag to measurePing(server.host, server.port) }
                }.awaitAll()
            }.toMap()
            _pings.value = result
            // The timestamp is set only after a full run; if a probe throws, the previous pings
            // and timestamp remain.
            pingsAt = System.currentTimeMillis()
        } finally {
            _pinging.value = false
        }
    }

    /** Медиана из 3 TCP-проб; если успешных проб меньше двух — -1. */
    private fun measurePing(host: String?, port: Int?): Int {
        if (host.isNullOrBlank()) return -1
        // A missing port falls back to 443.
        val p = port ?: 443
        val samples = mutableListOf<Int>()
        // The name is resolved once before timing, so DNS time is not counted in the samples.
        val ip = try { InetAddress.getByName(host) } catch (e: Exception) { return -1 }
        repeat(PING_SAMPLES) {
            val ms = try {
                Socket().use { socket ->
                    val start = System.nanoTime()
                    socket.connect(InetSocketAddress(ip, p), PING_TIMEOUT_MS)
                    ((System.nanoTime() - start) / 1_000_000).toInt().coerceAtLeast(1)
                }
            } catch (e: Exception) {
                null
            }
            if (ms != null) samples.add(ms)
        }
        // Needs at least two successful probes: one success gives 2 < 3 and returns -1, two give 4
        // < 3 false and go on.
        if (samples.size * 2 < 3) return -1 // сервер недоступен
        val lat = samples.sorted()
        // With three samples [30, 40, 90] this returns 40; with two samples [30, 40] index 1 gives
        // the larger, 40.
        return lat[lat.size / 2]
    }

    fun isFavorite(tag: String): Boolean = tag in favorites

    /** Переключить избранное; возвращает новое состояние. */
    fun toggleFavorite(tag: String): Boolean {
        // The in-memory set is the source of truth and each toggle rewrites the whole stored list.
        val nowFav = if (tag in favorites) { favorites.remove(tag); false } else { favorites.add(tag); true }
        store.set(KEY_FAVORITES, favorites.joinToString("\n"))
        return nowFav
    }

    private fun loadFavorites(): MutableSet<String> =
        store.get(KEY_FAVORITES)?.split('\n')?.filter { it.isNotBlank() }?.toMutableSet() ?: mutableSetOf()

    /**
     * These strings are the keys of values already in the store; changing one makes existing data
     * under the old key unreachable.
     */
    private companion object {
        const val KEY_SUB = "subscription_url"
        const val KEY_SELECTED = "selected_server_id"
        const val KEY_MODE = "connection_mode"
        const val KEY_FAVORITES = "favorite_tags"
        const val KEY_GUEST_EMAIL = "guest_account_email"
        const val KEY_GUEST_CABINET_PASS = "guest_cabinet_password"
        const val KEY_GUEST_AUTOLOGIN = "guest_auto_login_token"
        const val KEY_GUEST_PURCHASE_TOKEN = "guest_purchase_token"
        const val KEY_GUEST_PURCHASE_TOKENS = "guest_purchase_tokens"
        const val KEY_GUEST_PENDING_TOKENS = "guest_pending_tokens"
        const val MAX_PURCHASE_TOKENS = 10
        const val PINGS_TTL_MS = 60_000L
        const val PING_SAMPLES = 3
        const val PING_TIMEOUT_MS = 2500
        const val BOOTSTRAP_ATTEMPTS = 3
    }
}
