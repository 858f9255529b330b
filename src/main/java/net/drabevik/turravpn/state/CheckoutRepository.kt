/*
 * Drives a checkout flow from login through tariff choice, payment and subscription delivery,
 * exposing each piece of UI state as a read-only StateFlow backed by a private MutableStateFlow.
 * Public actions launch coroutines on the supplied scope, call the cabinet API and move the step
 * flow between Login, Tariff, Payment and Done. After login, afterLogin loads options, tariffs and
 * methods and may resume an unfinished payment saved in the token store. When the balance is
 * short, pay creates a top-up, persists the pending purchase and payment meta, then starts a
 * polling loop. The loop buys the tariff once the balance covers it and shows the subscription
 * link.
 */
package net.drabevik.turravpn.state

import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.drabevik.turravpn.core.cabinet.CabinetApi
import net.drabevik.turravpn.core.cabinet.CabinetApiException
import net.drabevik.turravpn.core.cabinet.CabinetTariff
import net.drabevik.turravpn.core.cabinet.CabinetTokenStore
import net.drabevik.turravpn.core.cabinet.CabinetUser
import net.drabevik.turravpn.core.cabinet.CheckoutStep
import net.drabevik.turravpn.core.cabinet.PaymentMeta
import net.drabevik.turravpn.core.cabinet.PaymentMethod
import net.drabevik.turravpn.core.cabinet.PaymentSecurity
import net.drabevik.turravpn.core.cabinet.PendingPurchase
import net.drabevik.turravpn.core.cabinet.PurchaseOptions
import net.drabevik.turravpn.core.cabinet.TelegramWidgetUser

class CheckoutRepository(
    private val api: CabinetApi,
    private val tokens: CabinetTokenStore,
    private val appRepo: AppRepository,
    private val scope: CoroutineScope,
) {
    private val _step = MutableStateFlow(CheckoutStep.Login)
    val step: StateFlow<CheckoutStep> = _step.asStateFlow()

    private val _user = MutableStateFlow<CabinetUser?>(null)
    val user: StateFlow<CabinetUser?> = _user.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _alert = MutableStateFlow<CheckoutAlert?>(null)
    val alert: StateFlow<CheckoutAlert?> = _alert.asStateFlow()

    private val _purchaseOptions = MutableStateFlow<PurchaseOptions?>(null)
    val purchaseOptions: StateFlow<PurchaseOptions?> = _purchaseOptions.asStateFlow()

    private val _tariffs = MutableStateFlow<List<CabinetTariff>>(emptyList())
    val tariffs: StateFlow<List<CabinetTariff>> = _tariffs.asStateFlow()

    private val _paymentMethods = MutableStateFlow<List<PaymentMethod>>(emptyList())
    val paymentMethods: StateFlow<List<PaymentMethod>> = _paymentMethods.asStateFlow()

    private val _selectedTariffId = MutableStateFlow<Int?>(null)
    val selectedTariffId: StateFlow<Int?> = _selectedTariffId.asStateFlow()

    private val _selectedPeriodDays = MutableStateFlow<Int?>(null)
    val selectedPeriodDays: StateFlow<Int?> = _selectedPeriodDays.asStateFlow()

    private val _selectedPriceKopeks = MutableStateFlow<Int?>(null)
    val selectedPriceKopeks: StateFlow<Int?> = _selectedPriceKopeks.asStateFlow()

    private val _selectedMethod = MutableStateFlow<String?>(null)
    val selectedMethod: StateFlow<String?> = _selectedMethod.asStateFlow()

    private val _selectedSubOption = MutableStateFlow<String?>(null)
    val selectedSubOption: StateFlow<String?> = _selectedSubOption.asStateFlow()

    private val _paymentWaiting = MutableStateFlow(false)
    val paymentWaiting: StateFlow<Boolean> = _paymentWaiting.asStateFlow()

    private val _paymentUrl = MutableStateFlow<String?>(null)
    val paymentUrl: StateFlow<String?> = _paymentUrl.asStateFlow()

    private val _paymentStatusText = MutableStateFlow("Ожидаем оплату…")
    val paymentStatusText: StateFlow<String> = _paymentStatusText.asStateFlow()

    private val _subscriptionUrl = MutableStateFlow<String?>(null)
    val subscriptionUrl: StateFlow<String?> = _subscriptionUrl.asStateFlow()

    private val _botUsername = MutableStateFlow("example_checkout_helper")
    val botUsername: StateFlow<String> = _botUsername.asStateFlow()

    /**
     * The single active polling coroutine; startPolling cancels any previous one first, so at most
     * one poll loop runs at a time through these methods.
     */
    private var pollJob: Job? = null
    /**
     * Wall-clock milliseconds when polling began, compared against the 20-minute limit on every
     * tick.
     */
    private var pollStartedAt: Long = 0L
    /**
     * In-memory copy of the payment meta, preferred by pollOnce over the stored copy and cleared
     * whenever the payment ends or fails.
     */
    private var paymentMeta: PaymentMeta? = null

    fun dismissAlert() {
        _alert.value = null
    }

    /**
     * Runs once at startup: loads the bot name, then either resumes the saved session through
     * afterLogin with resumePayment on, or leaves the user on Login. A failure in restoreSession
     * or afterLogin becomes an error alert, and loading is always reset in finally.
     */
    fun bootstrap() {
        scope.launch {
            _loading.value = true
            try {
                // A failed widget config lookup keeps the default bot name.
                runCatching { api.getWidgetConfig() }.getOrNull()?.let { _botUsername.value = it }
                val restored = api.restoreSession()
                if (restored) {
                    afterLogin(resumePayment = true)
                } else {
                    _step.value = CheckoutStep.Login
                }
            } catch (e: Exception) {
                showError(e)
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Logs in with the widget user data, stores the returned user and continues through
     * afterLogin; any error from either call becomes an alert.
     */
    fun loginTelegram(user: TelegramWidgetUser) {
        scope.launch {
            dismissAlert()
            _loading.value = true
            try {
                _user.value = api.loginTelegramWidget(user)
                afterLogin()
            } catch (e: Exception) {
                showError(e)
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Same path as loginTelegram, but with credentials; the email is trimmed and the password is
     * passed unchanged.
     */
    fun loginEmail(email: String, password: String) {
        scope.launch {
            dismissAlert()
            _loading.value = true
            try {
                _user.value = api.loginEmail(email.trim(), password)
                afterLogin()
            } catch (e: Exception) {
                showError(e)
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Registration does not log in or change the step; the server's message is shown as a success
     * alert and the user stays where they are.
     */
    fun registerEmail(email: String, password: String, firstName: String?) {
        scope.launch {
            dismissAlert()
            _loading.value = true
            try {
                val message = api.registerEmail(email.trim(), password, firstName?.trim())
                _alert.value = CheckoutAlert(message, AlertType.Success)
            } catch (e: Exception) {
                showError(e)
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Stops polling before logout and reset so no poll tick can write state after it has been
     * cleared.
     */
    fun logout() {
        stopPolling()
        api.logout()
        resetState()
        _step.value = CheckoutStep.Login
    }

    /**
     * Choosing a tariff stores its id, period and price, moves to Payment and re-runs the default
     * method pick, which overwrites any method chosen earlier.
     */
    fun selectTariff(tariffId: Int, days: Int, priceKopeks: Int) {
        _selectedTariffId.value = tariffId
        _selectedPeriodDays.value = days
        _selectedPriceKopeks.value = priceKopeks
        _step.value = CheckoutStep.Payment
        pickDefaultMethod()
    }

    /**
     * With no explicit sub-option the method's first sub-option is used, or null when it has none.
     */
    fun selectPaymentMethod(method: PaymentMethod, subOption: String? = null) {
        _selectedMethod.value = method.id
        _selectedSubOption.value = subOption ?: method.subOptions.firstOrNull()?.id
    }

    fun goToTariffs() {
        _step.value = CheckoutStep.Tariff
    }

    /**
     * Validates the selection before launching: a missing method or any missing tariff field shows
     * an error alert and nothing is sent to the server.
     */
    fun pay() {
        val method = _selectedMethod.value
        val tariffId = _selectedTariffId.value
        val periodDays = _selectedPeriodDays.value
        val priceKopeks = _selectedPriceKopeks.value

        if (method.isNullOrBlank()) {
            _alert.value = CheckoutAlert("Выберите способ оплаты", AlertType.Error)
            return
        }
        if (tariffId == null || periodDays == null || priceKopeks == null) {
            _alert.value = CheckoutAlert("Выберите тариф", AlertType.Error)
            return
        }

        scope.launch {
            dismissAlert()
            _loading.value = true
            try {
                // Methods are fetched again so a method that disappeared since login is rejected
                // before any money is requested.
                val methods = api.getPaymentMethods()
                _paymentMethods.value = methods
                if (methods.none { it.id == method }) {
                    throw CabinetApiException("Этот способ оплаты недоступен.")
                }

                val options = _purchaseOptions.value
                // Balance comes from purchase options, then the user, then 0; when it covers the
                // price the tariff is bought directly with no top-up.
                val balance = options?.balanceKopeks ?: _user.value?.balanceKopeks ?: 0
                if (balance >= priceKopeks) {
                    api.purchaseTariff(tariffId, periodDays)
                    tokens.clearPending()
                    tokens.clearPaymentMeta()
                    showSubscriptionFromApi()
                    _alert.value = CheckoutAlert("Подписка оформлена!", AlertType.Success)
                    return@launch
                }

                // Top up only the missing amount; the purchase completes while polling.
                val need = priceKopeks - balance
                val (paymentUrl, paymentId) = api.createTopUp(need, method, _selectedSubOption.value)
                if (!PaymentSecurity.isSafePaymentUrl(paymentUrl)) {
                    throw CabinetApiException("Получена недопустимая ссылка оплаты. Попробуйте другой способ.")
                }

                // Pending purchase and meta are saved before polling starts, so bootstrap can
                // resume the wait after a restart.
                tokens.savePending(PendingPurchase(tariffId, periodDays, priceKopeks))
                val meta = PaymentMeta(method, paymentId, paymentUrl)
                tokens.savePaymentMeta(meta)
                paymentMeta = meta

                _paymentUrl.value = paymentUrl
                _paymentWaiting.value = true
                _paymentStatusText.value = "Ожидаем оплату…"
                startPolling()
            } catch (e: Exception) {
                tokens.clearPending()
                tokens.clearPaymentMeta()
                paymentMeta = null
                _paymentWaiting.value = false
                showError(e)
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Only a URL that passes the payment check replaces the current payment URL; otherwise an
     * error alert is shown and the old value stays.
     */
    fun openPaymentPage(url: String) {
        if (!PaymentSecurity.isSafePaymentUrl(url)) {
            _alert.value = CheckoutAlert("Ссылка оплаты недоступна", AlertType.Error)
            return
        }
        _paymentUrl.value = url
    }

    /**
     * Does nothing without a subscription URL; onDone runs only after activation succeeds, never
     * on error.
     */
    fun activateInApp(onDone: () -> Unit) {
        val url = _subscriptionUrl.value ?: return
        if (!PaymentSecurity.isSafeSubscriptionUrl(url)) {
            _alert.value = CheckoutAlert("Получена недопустимая ссылка. Напишите в поддержку.", AlertType.Error)
            return
        }
        scope.launch {
            _loading.value = true
            try {
                appRepo.activate(url)
                onDone()
            } catch (e: Exception) {
                showError(e)
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Runs after a successful login or a restored session. If sales mode is not "tariffs" or there
     * are no tariffs, it shows an info alert and returns early, which also skips resuming a
     * payment. With a restored session the user flow is still null, so the balance copy leaves it
     * null.
     */
    private suspend fun afterLogin(resumePayment: Boolean = false) {
        val options = api.getPurchaseOptions()
        _purchaseOptions.value = options
        if (options.salesMode != "tariffs" || options.tariffs.isEmpty()) {
            _alert.value = CheckoutAlert(
                "Тарифы временно недоступны. Попробуйте позже или напишите в поддержку.",
                AlertType.Info,
            )
            return
        }

        _paymentMethods.value = api.getPaymentMethods()
        _tariffs.value = options.tariffs
        _user.value = _user.value?.copy(balanceKopeks = options.balanceKopeks)
        _step.value = CheckoutStep.Tariff

        // A valid existing subscription jumps straight to Done.
        val existingUrl = api.getSubscriptionUrl()
        if (!existingUrl.isNullOrBlank() && PaymentSecurity.isSafeSubscriptionUrl(existingUrl)) {
            _subscriptionUrl.value = existingUrl
            _step.value = CheckoutStep.Done
            _alert.value = CheckoutAlert("У вас уже есть активная подписка — ссылка ниже.", AlertType.Info)
        }

        // Resume runs after the Done check, so a saved pending purchase with meta moves the step
        // back to Payment and restarts polling. Both records must exist; with only one, nothing is
        // resumed.
        if (resumePayment) {
            val pending = tokens.loadPending()
            val meta = tokens.loadPaymentMeta()
            if (pending != null && meta != null) {
                _selectedTariffId.value = pending.tariffId
                _selectedPeriodDays.value = pending.periodDays
                _selectedPriceKopeks.value = pending.priceKopeks
                paymentMeta = meta
                _paymentUrl.value = meta.paymentUrl
                _selectedMethod.value = meta.method
                _paymentWaiting.value = true
                _step.value = CheckoutStep.Payment
                startPolling()
            }
        }
    }

    /**
     * Takes the connection link first and falls back to the subscription URL. Only a non-blank URL
     * that passes the safety check ends the flow, stopping the poll loop (including the one
     * calling this) and clearing saved payment data. Otherwise only an info alert is shown and
     * polling keeps going.
     */
    private suspend fun showSubscriptionFromApi() {
        val subscriptionUrl = api.getConnectionLink() ?: api.getSubscriptionUrl()
        if (!subscriptionUrl.isNullOrBlank() && PaymentSecurity.isSafeSubscriptionUrl(subscriptionUrl)) {
            _subscriptionUrl.value = subscriptionUrl
            _step.value = CheckoutStep.Done
            _paymentWaiting.value = false
            stopPolling()
            tokens.clearPending()
            tokens.clearPaymentMeta()
            paymentMeta = null
            return
        }
        _alert.value = CheckoutAlert(
            "Подписка оформлена. Ключ появится через минуту — напишите в поддержку, если не придёт.",
            AlertType.Info,
        )
    }

    /**
     * Ticks every 3 seconds; after more than 1,200,000 ms (20 minutes), about 400 ticks, it gives
     * up with an info alert. Errors in a tick are swallowed so one failed request does not end the
     * loop.
     */
    private fun startPolling() {
        stopPolling()
        pollStartedAt = System.currentTimeMillis()
        pollJob = scope.launch {
            while (isActive) {
                delay(3000)
                if (System.currentTimeMillis() - pollStartedAt > 20 * 60 * 1000) {
                    stopPolling()
                    _paymentWaiting.value = false
                    _alert.value = CheckoutAlert(
                        "Время ожидания истекло. Если оплата прошла — откройте оплату снова или напишите в поддержку.",
                        AlertType.Info,
                    )
                    break
                }
                runCatching { pollOnce() }
            }
        }
    }

    /**
     * One poll tick: it returns quietly when no pending purchase or meta exists. Otherwise it
     * refreshes the balance in both options and user, and buys the tariff once the balance reaches
     * the pending price.
     */
    private suspend fun pollOnce() {
        val pending = tokens.loadPending() ?: return
        val meta = paymentMeta ?: tokens.loadPaymentMeta() ?: return

        // Only nudges the server to refresh the payment; the balance below is what counts.
        runCatching { api.checkPayment(meta.method, meta.paymentId) }

        val balance = api.getBalance()
        _purchaseOptions.value = _purchaseOptions.value?.copy(balanceKopeks = balance)
        _user.value = _user.value?.copy(balanceKopeks = balance)

        // Below the price the status shows the current balance, e.g. 12345 kopeks is shown as
        // "123,45 ₽".
        if (balance < pending.priceKopeks) {
            _paymentStatusText.value = "Ожидаем оплату… Баланс: ${formatRub(balance)}"
            return
        }

        // The purchase is tried on every tick that sees enough balance until
        // showSubscriptionFromApi finds a valid link and stops polling.
        try {
            api.purchaseTariff(pending.tariffId, pending.periodDays)
            showSubscriptionFromApi()
        } catch (e: CabinetApiException) {
            // An "already" error means the subscription exists, so show it anyway.
            if (e.message?.contains("уже", ignoreCase = true) != true) throw e
            showSubscriptionFromApi()
        }
    }

    /**
     * Picks the first method whose id contains the first preferred substring, else the second,
     * else the first whose id contains neither excluded substring, else any method. With an empty
     * list nothing is selected and pay later shows the choose-method error.
     */
    private fun pickDefaultMethod() {
        val methods = _paymentMethods.value
        val method = methods.firstOrNull { it.id.contains("platega", ignoreCase = true) }
            ?: methods.firstOrNull { it.id.contains("wata", ignoreCase = true) }
            ?: methods.firstOrNull { !it.id.lowercase().contains("yookassa") && !it.id.lowercase().contains("crypto") }
            ?: methods.firstOrNull()
        method?.let {
            // Within the chosen method, prefers sub-option id "2" or a name containing "сбп",
            // falling back to the first sub-option.
            val sub = it.subOptions.firstOrNull { o -> o.id == "2" || o.name.contains("сбп", ignoreCase = true) }?.id
                ?: it.subOptions.firstOrNull()?.id
            selectPaymentMethod(it, sub)
        }
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    /**
     * Clears everything tied to the signed-in user in memory; the bot name and step are left for
     * the caller to set.
     */
    private fun resetState() {
        stopPolling()
        _user.value = null
        _purchaseOptions.value = null
        _tariffs.value = emptyList()
        _paymentMethods.value = emptyList()
        _selectedTariffId.value = null
        _selectedPeriodDays.value = null
        _selectedPriceKopeks.value = null
        _selectedMethod.value = null
        _selectedSubOption.value = null
        _paymentWaiting.value = false
        _paymentUrl.value = null
        _paymentStatusText.value = "Ожидаем оплату…"
        _subscriptionUrl.value = null
        paymentMeta = null
    }

    /**
     * A null message gets a fallback that depends on whether the exception is a
     * CabinetApiException.
     */
    private fun showError(e: Exception) {
        val message = e.message ?: if (e is CabinetApiException) "Ошибка" else "Неизвестная ошибка"
        _alert.value = CheckoutAlert(message, AlertType.Error)
    }

    companion object {
        /**
         * Divides by 100.0 and formats with two decimals in the Russian locale, which uses a
         * decimal comma, so 29900 becomes "299,00 ₽".
         */
        fun formatRub(kopeks: Int): String =
            String.format(Locale("ru", "RU"), "%.2f ₽", kopeks / 100.0)

        /**
         * Same output as formatRub.
         */
        fun formatPrice(kopeks: Int): String = formatRub(kopeks)
    }
}
