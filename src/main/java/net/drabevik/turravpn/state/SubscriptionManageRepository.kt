/*
 * Runs the subscription cabinet screen. It signs in to the cabinet API through a chain of
 * fallbacks, then loads subscription details, traffic packages, devices and balance into
 * StateFlows for the UI. It also runs purchases. When the balance is too low, a purchase turns
 * into a balance top-up: a payment link is created, the intended purchase is saved as pending in
 * the token store, and a polling job checks the balance every three seconds until the pending
 * purchase can be finished or twenty minutes pass. Public actions launch on the given scope and
 * report failures through the message flow instead of throwing. Payment state is kept both in
 * memory and in the token store, so a later refresh can resume waiting from the stored payment
 * meta.
 */
package net.drabevik.turravpn.state

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.drabevik.turravpn.core.cabinet.CabinetApi
import net.drabevik.turravpn.core.cabinet.CabinetApiException
import net.drabevik.turravpn.core.cabinet.CabinetSubscriptionDetails
import net.drabevik.turravpn.core.cabinet.CabinetTokenStore
import net.drabevik.turravpn.core.cabinet.ConnectedDeviceInfo
import net.drabevik.turravpn.core.cabinet.LandingPurchaseStatus
import net.drabevik.turravpn.core.cabinet.PaymentMeta
import net.drabevik.turravpn.core.cabinet.PaymentMethod
import net.drabevik.turravpn.core.cabinet.PaymentSecurity
import net.drabevik.turravpn.core.cabinet.PendingBalanceTopUp
import net.drabevik.turravpn.core.cabinet.PendingDevicePurchase
import net.drabevik.turravpn.core.cabinet.PendingTrafficPurchase
import net.drabevik.turravpn.core.cabinet.TrafficPackage

/**
 * Every public action and the poll job are launched on scope, so cancelling that scope stops them
 * all.
 */
class SubscriptionManageRepository(
    private val api: CabinetApi,
    private val tokens: CabinetTokenStore,
    private val appRepo: AppRepository,
    private val guestCheckout: GuestCheckoutRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Delegates to appRepo on each read, so the value can change between reads.
     */
    val isGuestAccount: Boolean get() = appRepo.isGuestPurchaseAccount()

    private val _details = MutableStateFlow<CabinetSubscriptionDetails?>(null)
    val details: StateFlow<CabinetSubscriptionDetails?> = _details.asStateFlow()

    private val _trafficPackages = MutableStateFlow<List<TrafficPackage>>(emptyList())
    val trafficPackages: StateFlow<List<TrafficPackage>> = _trafficPackages.asStateFlow()

    private val _devices = MutableStateFlow<List<ConnectedDeviceInfo>>(emptyList())
    val devices: StateFlow<List<ConnectedDeviceInfo>> = _devices.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _authenticated = MutableStateFlow(false)
    val authenticated: StateFlow<Boolean> = _authenticated.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * Balance in kopeks. It stays 0 until the first load or balance request succeeds.
     */
    private val _balanceKopeks = MutableStateFlow(0)
    val balanceKopeks: StateFlow<Int> = _balanceKopeks.asStateFlow()

    /**
     * Set when the UI should open a payment page. clearPaymentUrl only resets this flow;
     * paymentMeta still keeps the URL for reopenPayment.
     */
    private val _paymentUrl = MutableStateFlow<String?>(null)
    val paymentUrl: StateFlow<String?> = _paymentUrl.asStateFlow()

    private val _paymentWaiting = MutableStateFlow(false)
    val paymentWaiting: StateFlow<Boolean> = _paymentWaiting.asStateFlow()

    private val _paymentStatusText = MutableStateFlow<String?>(null)
    val paymentStatusText: StateFlow<String?> = _paymentStatusText.asStateFlow()

    /**
     * In-memory copy of the meta saved through tokens. pollPaymentOnce and reopenPayment fall back
     * to the stored copy when this is null.
     */
    private var paymentMeta: PaymentMeta? = null
    private var pollJob: Job? = null
    /**
     * Wall-clock time when the current poll job started, used for its twenty-minute timeout.
     */
    private var pollStartedAt = 0L

    private val _topUpMethods = MutableStateFlow<List<PaymentMethod>>(emptyList())
    val topUpMethods: StateFlow<List<PaymentMethod>> = _topUpMethods.asStateFlow()

    private val _devicePricePreviewKopeks = MutableStateFlow<Int?>(null)
    val devicePricePreviewKopeks: StateFlow<Int?> = _devicePricePreviewKopeks.asStateFlow()

    fun dismissMessage() {
        _message.value = null
    }

    fun clearPaymentUrl() {
        _paymentUrl.value = null
    }

    /** Открыть страницу оплаты снова по сохранённой ссылке. */
    fun reopenPayment() {
        // Uses the in-memory meta first, then the stored one, and returns silently when neither
        // has a URL.
        val url = paymentMeta?.paymentUrl ?: tokens.loadPaymentMeta()?.paymentUrl ?: return
        if (url.isNullOrBlank() || !PaymentSecurity.isSafePaymentUrl(url)) return
        _paymentUrl.value = url
    }

    /**
     * Drops the pending records of all three kinds along with the meta, so neither the poller nor
     * a later refresh resumes this payment.
     */
    fun cancelPaymentWait() {
        stopPolling()
        _paymentWaiting.value = false
        _paymentStatusText.value = null
        _paymentUrl.value = null
        tokens.clearPendingTraffic()
        tokens.clearPendingDevices()
        tokens.clearPendingTopUp()
        tokens.clearPaymentMeta()
        paymentMeta = null
    }

    /**
     * Saves the landing credentials first so later ensureAuth calls can use them, then tries to
     * log in with the status fields. Returns whether that login succeeded.
     */
    suspend fun establishAfterPurchase(status: LandingPurchaseStatus, purchaseToken: String): Boolean {
        persistFromLanding(status, purchaseToken)
        return loginFromGuestCredentials(status)
    }

    /**
     * Steps run in order: guest identity, silent auth, data load, then payment resume. Any
     * exception ends with authenticated set to false and a user-facing message.
     */
    fun refresh() {
        scope.launch {
            _loading.value = true
            try {
                guestCheckout.ensureGuestIdentity()
                if (!ensureAuth(silentFailure = true)) {
                    return@launch
                }
                try {
                    loadCabinetData()
                } catch (e: CabinetApiException) {
                    // Only 401 and 403 trigger a fresh subscription login, and the load is retried
                    // once. A second failure, or any other status, reaches the outer catch.
                    if (e.status == 401 || e.status == 403) {
                        if (reauthBySubscription()) {
                            loadCabinetData()
                        } else {
                            throw e
                        }
                    } else {
                        throw e
                    }
                }
                // Resumes a stored payment wait only after the cabinet data loaded, so polling
                // starts with a working session.
                resumeTrafficPaymentIfNeeded()
            } catch (e: Exception) {
                _authenticated.value = false
                _message.value = when (e) {
                    is CabinetApiException -> e.message ?: "Ошибка кабинета"
                    is UnknownHostException, is SocketTimeoutException ->
                        "Нет связи с сервером. Проверьте интернет."
                    else -> e.message ?: "Не удалось загрузить кабинет"
                }
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * gb must match a package already loaded by loadCabinetData. The price comes from that cached
     * package, not from a new request.
     */
    fun purchaseTraffic(gb: Int) {
        scope.launch {
            _loading.value = true
            try {
                if (!ensureAuth()) return@launch
                val pkg = _trafficPackages.value.find { it.gb == gb }
                    ?: throw CabinetApiException("Пакет $gb ГБ не найден")
                val price = pkg.priceKopeks
                if (price <= 0) throw CabinetApiException("Некорректная цена пакета")
                // If the balance request fails, the last known balance is used instead of
                // aborting.
                val balance = runCatching { api.getBalance() }.getOrDefault(_balanceKopeks.value)
                _balanceKopeks.value = balance
                // Example: price 30000 and balance 12000 give needRub formatRub(18000) = "180 ₽".
                // startBalanceTopUp derives the same 18000 from needKopeks and balance.
                if (balance < price) {
                    val needRub = formatRub(price - balance)
                    val topUpMsg =
                        "Не хватает $needRub. Оплатите — трафик добавится сам."
                    // beforePay clears the other pending kinds so that this traffic purchase is
                    // the only one the poller completes.
                    startBalanceTopUp(
                        needKopeks = price,
                        balance = balance,
                        statusHint = topUpMsg,
                        beforePay = {
                            tokens.clearPendingDevices()
                            tokens.clearPendingTopUp()
                            tokens.savePendingTraffic(PendingTrafficPurchase(gb, price))
                        },
                    )
                    return@launch
                }
                buyTrafficNow(gb)
            } catch (e: Exception) {
                _message.value = (e as? CabinetApiException)?.message
                    ?: "Не удалось докупить трафик"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * The count is raised to at least 1. The server prices that count, and the same n is saved in
     * the pending record so the poller buys exactly what was priced.
     */
    fun purchaseDevices(count: Int) {
        scope.launch {
            _loading.value = true
            try {
                if (!ensureAuth()) return@launch
                val n = count.coerceAtLeast(1)
                val price = api.getDevicePrice(n)
                val balance = runCatching { api.getBalance() }.getOrDefault(_balanceKopeks.value)
                _balanceKopeks.value = balance
                if (balance < price) {
                    val needRub = formatRub(price - balance)
                    val topUpMsg =
                        "Не хватает $needRub. Оплатите — слот добавится сам."
                    startBalanceTopUp(
                        needKopeks = price,
                        balance = balance,
                        statusHint = topUpMsg,
                        beforePay = {
                            tokens.clearPendingTraffic()
                            tokens.clearPendingTopUp()
                            tokens.savePendingDevices(PendingDevicePurchase(n, price))
                        },
                    )
                    return@launch
                }
                buyDevicesNow(n)
            } catch (e: Exception) {
                _message.value = (e as? CabinetApiException)?.message
                    ?: "Не удалось докупить устройства"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Any failure is swallowed and leaves the previous list. return@launch inside the inline
     * runCatching ends the coroutine when auth fails.
     */
    fun loadTopUpMethods() {
        scope.launch {
            runCatching {
                if (!ensureAuth(silentFailure = true)) return@launch
                _topUpMethods.value = api.getPaymentMethods()
            }
        }
    }

    fun loadDevicePricePreview(count: Int = 1) {
        scope.launch {
            // Reset to null before the request so the UI never shows a price for an older count.
            // It stays null if auth or the request fails.
            _devicePricePreviewKopeks.value = null
            runCatching {
                if (!ensureAuth(silentFailure = true)) return@launch
                _devicePricePreviewKopeks.value = api.getDevicePrice(count.coerceAtLeast(1))
            }
        }
    }

    fun topUpBalance(
        amountKopeks: Int,
        methodId: String? = null,
        paymentOption: String? = null,
    ) {
        scope.launch {
            _loading.value = true
            try {
                if (!ensureAuth()) return@launch
                // The amount is raised to at least 1000 kopeks, so a request of 500 becomes "10
                // ₽".
                val amount = amountKopeks.coerceAtLeast(1000)
                val balance = runCatching { api.getBalance() }.getOrDefault(_balanceKopeks.value)
                _balanceKopeks.value = balance
                val hint =
                    "Пополнение на ${formatRub(amount)}. Оплатите в браузере."
                // topUpExact makes startBalanceTopUp charge exactly amount, before the method
                // minimum is applied. previousBalance lets the poller detect completion: balance
                // 5000 and amount 20000 complete once the balance reaches 25000.
                startBalanceTopUp(
                    needKopeks = balance + amount,
                    balance = balance,
                    statusHint = hint,
                    beforePay = {
                        tokens.clearPendingTraffic()
                        tokens.clearPendingDevices()
                        tokens.savePendingTopUp(
                            PendingBalanceTopUp(amountKopeks = amount, previousBalance = balance),
                        )
                    },
                    topUpExact = amount,
                    preferredMethodId = methodId,
                    preferredOptionId = paymentOption,
                )
            } catch (e: Exception) {
                _message.value = (e as? CabinetApiException)?.message
                    ?: "Не удалось создать пополнение"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Returns silently when details are not loaded yet, because the current limit is unknown.
     */
    fun reduceDevices(newLimit: Int) {
        scope.launch {
            _loading.value = true
            try {
                if (!ensureAuth()) return@launch
                val current = _details.value ?: return@launch
                val currentLimit = current.deviceLimit
                val usedCount = _devices.value.size
                // The limit can't go below the number of connected devices, nor below 1. With 3
                // devices connected, a request for 1 becomes 3. Against a current limit of 5 that
                // reduces to 3; against a current limit of 3 it only shows the hint.
                val minAllowed = maxOf(1, usedCount)
                val desired = newLimit.coerceAtLeast(minAllowed)
                if (desired >= currentLimit) {
                    _message.value =
                        "Чтобы увеличить лимит — нажмите «Докупить»."
                    return@launch
                }
                api.reduceDevices(desired, _details.value?.id)
                _message.value = "Лимит устройств: $desired"
                // Reloads so details and devices show the new limit.
                loadCabinetData()
            } catch (e: Exception) {
                _message.value = (e as? CabinetApiException)?.message
                    ?: "Не удалось изменить лимит"
            } finally {
                _loading.value = false
            }
        }
    }

    fun kickDevice(hwid: String) {
        scope.launch {
            _loading.value = true
            try {
                if (!ensureAuth()) return@launch
                // The HWID is trimmed before the blank check, so whitespace-only input is rejected
                // without an API call.
                val clean = hwid.trim()
                if (clean.isBlank()) throw CabinetApiException("Пустой HWID")
                api.deleteDevice(clean, _details.value?.id)
                _message.value = "Устройство отключено"
                loadCabinetData()
            } catch (e: Exception) {
                _message.value = (e as? CabinetApiException)?.message
                    ?: "Не удалось отключить устройство"
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Called directly when the balance is enough, or from the poll job after a top-up. The pending
     * record is cleared right after the purchase succeeds, so a failure in the reload that follows
     * won't repeat the buy on the next poll.
     */
    private suspend fun buyTrafficNow(gb: Int) {
        api.purchaseTraffic(gb, _details.value?.id)
        tokens.clearPendingTraffic()
        _message.value = "Трафик +$gb ГБ добавлен."
        loadCabinetData()
        appRepo.refresh()
        // Last: inside the poll job this cancels the running coroutine itself.
        clearPaymentState()
    }

    /**
     * Same order as buyTrafficNow: purchase, clear pending, reload, then clear payment state last.
     */
    private suspend fun buyDevicesNow(count: Int) {
        api.purchaseDevices(count, _details.value?.id)
        tokens.clearPendingDevices()
        _message.value = "Добавлено устройств: +$count"
        loadCabinetData()
        clearPaymentState()
    }

    /**
     * Unlike cancelPaymentWait, this leaves pending records alone; each caller clears its own kind
     * before calling it.
     */
    private fun clearPaymentState() {
        tokens.clearPaymentMeta()
        stopPolling()
        _paymentWaiting.value = false
        _paymentStatusText.value = null
        _paymentUrl.value = null
        paymentMeta = null
    }

    /**
     * Order matters: a method is chosen and the payment created before beforePay writes any
     * pending record. If any step before that throws, earlier pending records and meta stay as
     * they were.
     */
    private suspend fun startBalanceTopUp(
        needKopeks: Int,
        balance: Int,
        statusHint: String,
        beforePay: () -> Unit,
        topUpExact: Int? = null,
        preferredMethodId: String? = null,
        preferredOptionId: String? = null,
    ) {
        val methods = api.getPaymentMethods()
        _topUpMethods.value = methods
        // Without topUpExact the shortfall is charged, but at least 1000: need 30000 with balance
        // 12000 gives 18000, and need 12500 with balance 12000 gives 1000.
        val amountKopeks = topUpExact ?: (needKopeks - balance).coerceAtLeast(1_000)
        // The caller's preferred method is used only if its id matches case-insensitively and it
        // supports the amount. Otherwise pickTopUpMethod picks one, and no match at all throws
        // before any payment is created.
        val method = methods.firstOrNull {
            preferredMethodId != null &&
                it.id.equals(preferredMethodId, ignoreCase = true) &&
                it.supportsAmount(amountKopeks)
        } ?: pickTopUpMethod(methods, amountKopeks) ?: throw CabinetApiException("Нет доступного способа оплаты")
        val minK = method.minAmountKopeks ?: 1_000
        // A method minimum above the computed amount raises the charge to that minimum. When the
        // method has no minimum, 1000 is used.
        val finalAmount = amountKopeks.coerceAtLeast(minK)
        // A preferred option is accepted only if the chosen method lists it. Otherwise the default
        // ranking applies.
        val option = if (preferredOptionId != null && method.subOptions.any { it.id == preferredOptionId }) {
            preferredOptionId
        } else {
            preferredPaymentOption(method)
        }
        val (url, paymentId) = api.createTopUp(finalAmount, method.id, option)
        // An unsafe URL throws here, before beforePay, so no pending purchase is recorded for it.
        if (!PaymentSecurity.isSafePaymentUrl(url)) {
            throw CabinetApiException("Получена недопустимая ссылка оплаты")
        }
        beforePay()
        val meta = PaymentMeta(method.id, paymentId, url)
        tokens.savePaymentMeta(meta)
        paymentMeta = meta
        _paymentUrl.value = meta.paymentUrl
        _paymentWaiting.value = true
        _paymentStatusText.value = statusHint
        startPaymentPolling()
    }

    /**
     * Keeps only methods whose lowercase id contains "platega" or "wata", does not contain
     * "yookassa", and supports the amount. A platega method ranks ahead of a wata one, and the
     * result is null when none qualify.
     */
    private fun pickTopUpMethod(methods: List<PaymentMethod>, amountKopeks: Int): PaymentMethod? {
        val list = methods.filter { m ->
            val id = m.id.lowercase()
            (id.contains("platega") || id.contains("wata")) && !id.contains("yookassa") &&
                m.supportsAmount(amountKopeks)
        }
        return list.minByOrNull { m ->
            val id = m.id.lowercase()
            when {
                id.contains("platega") -> 0
                id.contains("wata") -> 1
                else -> 9
            }
        }
    }

    /**
     * Returns null when the method has no sub-options. For platega and wata it tries an SBP match,
     * then a card match, then the first option. Platega also matches the fixed ids shown alongside
     * the names. Any other method gets its first option.
     */
    private fun preferredPaymentOption(method: PaymentMethod): String? {
        val options = method.subOptions
        if (options.isEmpty()) return null
        val id = method.id.lowercase()
        if (id.contains("platega")) {
            options.find { it.id == "2" || it.name.contains("сбп", ignoreCase = true) }?.let { return it.id }
            options.find { it.id == "11" || it.name.contains("карт", ignoreCase = true) }?.let { return it.id }
            return options.first().id
        }
        if (id.contains("wata")) {
            options.find { it.name.contains("сбп", ignoreCase = true) }?.let { return it.id }
            options.find { it.name.contains("карт", ignoreCase = true) }?.let { return it.id }
            return options.first().id
        }
        return options.first().id
    }

    /**
     * Does nothing while a wait is already active, so a refresh never restarts a running poller.
     * The status text checks pending kinds in the same order pollPaymentOnce handles them.
     */
    private fun resumeTrafficPaymentIfNeeded() {
        if (_paymentWaiting.value) return
        val meta = tokens.loadPaymentMeta() ?: return
        paymentMeta = meta
        _paymentUrl.value = meta.paymentUrl
        _paymentWaiting.value = true
        _paymentStatusText.value = when {
            tokens.loadPendingTraffic() != null -> "Продолжаем ждать оплату трафика…"
            tokens.loadPendingDevices() != null -> "Продолжаем ждать оплату устройств…"
            tokens.loadPendingTopUp() != null -> "Продолжаем ждать пополнение…"
            else -> "Ожидаем оплату…"
        }
        startPaymentPolling()
    }

    /**
     * Any earlier job is stopped first, so at most one poller runs. The first check happens only
     * after the initial three-second delay.
     */
    private fun startPaymentPolling() {
        stopPolling()
        pollStartedAt = System.currentTimeMillis()
        pollJob = scope.launch {
            while (isActive) {
                delay(3_000)
                // After 20 minutes the job stops and hides the wait. Meta and pending records stay
                // stored, so the next refresh resumes waiting because paymentWaiting is false
                // again.
                if (System.currentTimeMillis() - pollStartedAt > 20 * 60_000) {
                    stopPolling()
                    _paymentWaiting.value = false
                    _message.value =
                        "Время ожидания истекло. Если оплата прошла — повторите действие."
                    break
                }
                // A failed check, for example a balance request error, is swallowed, and the loop
                // tries again on the next tick.
                runCatching { pollPaymentOnce() }
            }
        }
    }

    /**
     * The checkPayment result and its errors are ignored; the balance alone decides completion.
     * Only one pending kind is handled per tick, in the order traffic, devices, top-up.
     */
    private suspend fun pollPaymentOnce() {
        val meta = paymentMeta ?: tokens.loadPaymentMeta() ?: return
        runCatching { api.checkPayment(meta.method, meta.paymentId) }

        val balance = api.getBalance()
        _balanceKopeks.value = balance
        // Keeps the balance inside details in step with the balance flow. Nothing changes while
        // details is still null.
        _details.value = _details.value?.copy(balanceKopeks = balance)

        tokens.loadPendingTraffic()?.let { pending ->
            if (balance >= pending.priceKopeks) {
                buyTrafficNow(pending.gb)
            } else {
                _paymentStatusText.value =
                    "Ожидаем оплату… Баланс: ${formatRub(balance)} из ${formatRub(pending.priceKopeks)}"
            }
            return
        }

        tokens.loadPendingDevices()?.let { pending ->
            if (balance >= pending.priceKopeks) {
                buyDevicesNow(pending.devices)
            } else {
                _paymentStatusText.value =
                    "Ожидаем оплату… Баланс: ${formatRub(balance)} из ${formatRub(pending.priceKopeks)}"
            }
            return
        }

        tokens.loadPendingTopUp()?.let { pending ->
            if (balance >= pending.previousBalance + pending.amountKopeks) {
                tokens.clearPendingTopUp()
                _message.value = "Баланс пополнен: ${formatRub(balance)}"
                loadCabinetData()
                clearPaymentState()
            } else {
                _paymentStatusText.value = "Ожидаем пополнение… Баланс: ${formatRub(balance)}"
            }
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * Sets authenticated to true before any request. A failed details or packages request
     * propagates to the caller, while a devices failure only gives an empty list.
     */
    private suspend fun loadCabinetData() {
        _authenticated.value = true
        val info = api.getSubscriptionDetails()
        _details.value = info
        // The balance comes from details if present, else from a separate request, and falls back
        // to 0 when that fails.
        val bal = info?.balanceKopeks ?: runCatching { api.getBalance() }.getOrDefault(0)
        _balanceKopeks.value = bal
        _trafficPackages.value = api.getTrafficPackages()
        _devices.value = runCatching { api.getConnectedDevices() }.getOrDefault(emptyList())
    }

    /**
     * Tries each way in turn until one works: a subscription login when the saved URL differs from
     * the one the session was made with, session restore, a subscription login for the same URL,
     * guest credentials, then purchase tokens. silentFailure hides only the message; authenticated
     * is still updated.
     */
    private suspend fun ensureAuth(silentFailure: Boolean = false): Boolean {
        var ok = false
        val subUrl = appRepo.savedSubscriptionUrl()?.takeIf { it.isNotBlank() }
        if (subUrl != null && tokens.sessionSubscriptionUrl != subUrl) {
            ok = loginBySubscription(subUrl)
        }
        if (!ok) {
            ok = api.restoreSession()
        }
        if (!ok && subUrl != null && tokens.sessionSubscriptionUrl == subUrl) {
            ok = loginBySubscription(subUrl)
        }
        if (!ok) {
            ok = loginFromGuestCredentials()
        }
        if (!ok) {
            ok = recoverFromPurchaseToken()
        }
        _authenticated.value = ok
        if (!ok && !silentFailure) {
            _message.value =
                "Не удалось войти в личный кабинет по этой подписке. " +
                    "Если интернет есть — напишите в поддержку."
        }
        return ok
    }

    /**
     * The session URL is recorded only after a successful login, which lets ensureAuth tell a
     * changed subscription from the current one.
     */
    private suspend fun loginBySubscription(subscriptionUrl: String): Boolean =
        runCatching {
            api.loginBySubscription(subscriptionUrl)
            tokens.sessionSubscriptionUrl = subscriptionUrl
        }.isSuccess

    /**
     * Clears both tokens so the login starts without the credentials the server just rejected.
     * Returns false at once when no subscription URL is saved.
     */
    private suspend fun reauthBySubscription(): Boolean {
        val subUrl = appRepo.savedSubscriptionUrl()?.takeIf { it.isNotBlank() } ?: return false
        tokens.accessToken = null
        tokens.refreshToken = null
        val ok = loginBySubscription(subUrl)
        _authenticated.value = ok
        return ok
    }

    /**
     * Tries the auto-login token first, then email and password. Non-blank fields from status
     * override the values stored in appRepo. Returns false when neither way has usable input.
     */
    private suspend fun loginFromGuestCredentials(status: LandingPurchaseStatus? = null): Boolean {
        val autoToken = status?.autoLoginToken?.takeIf { it.isNotBlank() }
            ?: appRepo.guestAutoLoginToken()
        if (!autoToken.isNullOrBlank()) {
            if (runCatching { api.loginAuto(autoToken) }.isSuccess) return true
        }
        val email = status?.cabinetEmail?.takeIf { it.isNotBlank() }
            ?: appRepo.guestAccountEmail()
        val password = status?.cabinetPassword?.takeIf { it.isNotBlank() }
            ?: appRepo.guestCabinetPassword()
        if (email.isNullOrBlank() || password.isNullOrBlank()) return false
        return runCatching { api.loginEmail(email, password) }.isSuccess
    }

    /**
     * Tokens from all three sources are merged, duplicates and blanks removed, and tried in order
     * until one leads to a login.
     */
    private suspend fun recoverFromPurchaseToken(): Boolean {
        val tokensToTry = buildList {
            addAll(appRepo.guestPurchaseTokens())
            appRepo.guestPurchaseToken()?.let { add(it) }
            tokens.loadLandingToken()?.let { add(it) }
        }.distinct().filter { it.isNotBlank() }

        for (t in tokensToTry) {
            var status = runCatching { api.getLandingPurchaseStatus(t) }.getOrNull() ?: continue
            // A purchase awaiting activation is activated first. If activation fails, this token
            // is skipped.
            if (status.status == "pending_activation") {
                status = runCatching { api.activateLandingPurchase(t) }.getOrNull() ?: continue
            }
            val ok = runCatching {
                // Credentials are saved only for paid statuses, but login is tried either way,
                // using status fields or stored values.
                if (status.status in PAID_STATUSES) persistFromLanding(status, t)
                loginFromGuestCredentials(status)
            }.getOrDefault(false)
            if (ok) return true
        }
        return false
    }

    /** Достаёт subscription_url из кабинета (даже если в приложении не сохранился). */
    suspend fun recoverSubscriptionUrlFromCabinet(): String? {
        // Returns null when no way of signing in works. Failures from ensureAuth are caught here
        // rather than thrown.
        if (!runCatching { ensureAuth(silentFailure = true) }.getOrDefault(false)) return null
        // Falls back to the connection link when the subscription URL request fails or is blank.
        // Either result is returned only if it passes the subscription URL check.
        val url = runCatching { api.getSubscriptionUrl() }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: runCatching { api.getConnectionLink() }.getOrNull()
        return url.takeIf { it != null && PaymentSecurity.isSafeSubscriptionUrl(it) }
    }

    private fun persistFromLanding(status: LandingPurchaseStatus, purchaseToken: String) {
        // A blank cabinet email falls back to the guest checkout email. Password and auto-login
        // token are passed as they are and may be null.
        val email = status.cabinetEmail?.takeIf { it.isNotBlank() } ?: guestCheckout.accountEmail()
        appRepo.saveGuestAccountInfo(
            email = email,
            cabinetPassword = status.cabinetPassword,
            autoLoginToken = status.autoLoginToken,
            purchaseToken = purchaseToken,
        )
    }

    companion object {
        /**
         * Landing statuses that count as paid. pending_activation is normally activated first, but
         * it still counts if activation returns it again.
         */
        private val PAID_STATUSES = setOf("delivered", "pending_activation", "paid")

        /**
         * Whole rubles print without decimals, for example 18000 gives "180 ₽". Other amounts use
         * two decimals in Russian format with a decimal comma, for example 18050 gives "180,50 ₽".
         */
        fun formatRub(kopeks: Int): String {
            val rub = kopeks / 100.0
            return if (rub == rub.toLong().toDouble()) {
                "${rub.toLong()} ₽"
            } else {
                "%.2f ₽".format(java.util.Locale("ru", "RU"), rub)
            }
        }
    }
}
