/*
 * Runs a guest purchase through a fixed landing slug and exposes every screen value as a StateFlow
 * for the UI to observe. bootstrap loads the landing config and preselects a tariff, or resumes a
 * saved purchase. Calls then move the user from choosing period and devices to choosing a payment
 * method and through pay. pay creates the purchase, stores its token and starts a polling loop.
 * pollOnce activates the purchase and gets a subscription URL, which completeDelivered saves
 * before moving to Done. Recovery methods go back through stored tokens to find a subscription
 * paid for earlier.
 */
package net.drabevik.turravpn.state

import java.net.SocketTimeoutException
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.drabevik.turravpn.TurraVpnApp
import net.drabevik.turravpn.core.cabinet.BotPricing
import net.drabevik.turravpn.core.cabinet.CabinetApi
import net.drabevik.turravpn.core.cabinet.CabinetApiException
import net.drabevik.turravpn.core.cabinet.CabinetTariff
import net.drabevik.turravpn.core.cabinet.CabinetTokenStore
import net.drabevik.turravpn.core.cabinet.GuestCheckoutStep
import net.drabevik.turravpn.core.cabinet.GuestPlanPhase
import net.drabevik.turravpn.core.cabinet.LandingConfig
import net.drabevik.turravpn.core.cabinet.LandingPurchaseStatus
import net.drabevik.turravpn.core.cabinet.PaymentMethod
import net.drabevik.turravpn.core.cabinet.PaymentSecurity
import net.drabevik.turravpn.core.cabinet.PaymentSubOption
import net.drabevik.turravpn.core.cabinet.TariffPeriod
import net.drabevik.turravpn.core.device.HwidProvider

/** Guest checkout via slug landing (`turraproxy`): plan → pay → activate, no mobile account. */
class GuestCheckoutRepository(
    private val api: CabinetApi,
    private val tokens: CabinetTokenStore,
    private val hwid: HwidProvider,
    private val appRepo: AppRepository,
    private val scope: CoroutineScope,
) {
    /**
     * Resolved plan built by currentPlan: devices is already clamped to the tariff's range, and
     * totalKopeks is the price for that count.
     */
    data class PlanOption(
        val tariff: CabinetTariff,
        val period: TariffPeriod,
        val devices: Int,
        val totalKopeks: Int,
    )

    /**
     * One payment button; enabled is false when the price is outside the method's amount limits,
     * and disabledReason then holds the limit text.
     */
    data class PaymentChoice(
        val method: PaymentMethod,
        val subOption: PaymentSubOption?,
        val providerName: String,
        val title: String,
        val subtitle: String,
        val icon: String,
        val highlighted: Boolean = false,
        val enabled: Boolean = true,
        val disabledReason: String? = null,
    )

    /**
     * Choices of one payment method, under the method's display name, or its id when the name is
     * blank.
     */
    data class PaymentChoiceGroup(
        val providerName: String,
        val choices: List<PaymentChoice>,
    )

    /**
     * Top-level screen: Plan, then Payment, then Done; resetCheckoutUi and goToPlans send it back
     * to Plan.
     */
    private val _step = MutableStateFlow(GuestCheckoutStep.Plan)
    val step: StateFlow<GuestCheckoutStep> = _step.asStateFlow()

    /**
     * Sub-screen inside the Plan step: Period first, then Devices.
     */
    private val _planPhase = MutableStateFlow(GuestPlanPhase.Period)
    val planPhase: StateFlow<GuestPlanPhase> = _planPhase.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _alert = MutableStateFlow<CheckoutAlert?>(null)
    val alert: StateFlow<CheckoutAlert?> = _alert.asStateFlow()

    private val _config = MutableStateFlow<LandingConfig?>(null)
    val config: StateFlow<LandingConfig?> = _config.asStateFlow()

    private val _tariffs = MutableStateFlow<List<CabinetTariff>>(emptyList())
    val tariffs: StateFlow<List<CabinetTariff>> = _tariffs.asStateFlow()

    private val _selectedTariffId = MutableStateFlow<Int?>(null)
    val selectedTariffId: StateFlow<Int?> = _selectedTariffId.asStateFlow()

    private val _selectedPeriodDays = MutableStateFlow<Int?>(null)
    val selectedPeriodDays: StateFlow<Int?> = _selectedPeriodDays.asStateFlow()

    /**
     * Reset to the tariff's deviceLimit (at least 1) whenever a tariff is selected.
     */
    private val _selectedDevices = MutableStateFlow(1)
    val selectedDevices: StateFlow<Int> = _selectedDevices.asStateFlow()

    private val _paymentMethods = MutableStateFlow<List<PaymentMethod>>(emptyList())
    val paymentMethods: StateFlow<List<PaymentMethod>> = _paymentMethods.asStateFlow()

    private val _paymentWaiting = MutableStateFlow(false)
    val paymentWaiting: StateFlow<Boolean> = _paymentWaiting.asStateFlow()

    private val _paymentUrl = MutableStateFlow<String?>(null)
    val paymentUrl: StateFlow<String?> = _paymentUrl.asStateFlow()

    /**
     * Default waiting text, restored by resetCheckoutUi and cancelPayment.
     */
    private val _paymentStatus = MutableStateFlow("Ожидаем оплату…")
    val paymentStatus: StateFlow<String> = _paymentStatus.asStateFlow()

    private val _paymentProviderLabel = MutableStateFlow<String?>(null)
    val paymentProviderLabel: StateFlow<String?> = _paymentProviderLabel.asStateFlow()

    private val _subscriptionUrl = MutableStateFlow<String?>(null)
    val subscriptionUrl: StateFlow<String?> = _subscriptionUrl.asStateFlow()

    /**
     * Token of the purchase in progress; pay also persists it in the token store so bootstrap can
     * resume polling after a restart.
     */
    private var purchaseToken: String? = null
    private var pollJob: Job? = null
    /**
     * Start time of the current polling loop, used for its 20-minute cutoff.
     */
    private var pollStartedAt = 0L
    /**
     * Counts polls that saw "delivered" but no usable URL; reset by completeDelivered and
     * resetCheckoutUi.
     */
    private var deliveredWithoutUrlTries = 0

    fun dismissAlert() {
        _alert.value = null
    }

    /**
     * Returns null when nothing is selected or the id is not in the current tariff list, for
     * example after the list was cleared.
     */
    fun selectedTariff(): CabinetTariff? {
        val id = _selectedTariffId.value ?: return null
        return _tariffs.value.find { it.id == id }
    }

    /**
     * Null unless the selected tariff has periods and one of them matches the selected number of
     * days exactly.
     */
    fun selectedPeriod(): TariffPeriod? {
        val tariff = selectedTariff() ?: return null
        val periods = tariff.periods ?: return null
        val days = _selectedPeriodDays.value ?: return null
        return periods.find { it.days == days }
    }

    /**
     * Clamps the device count into [max(deviceLimit, 1), maxDevices]; with deviceLimit 0, a
     * selection of 5 and a maximum of 3, the plan uses 3 devices. coerceIn needs maxDevices to be
     * at least that minimum.
     */
    fun currentPlan(): PlanOption? {
        val tariff = selectedTariff() ?: return null
        val period = selectedPeriod() ?: return null
        val maxDev = BotPricing.maxDevices(tariff)
        val minDev = tariff.deviceLimit.coerceAtLeast(1)
        val devices = _selectedDevices.value.coerceIn(minDev, maxDev)
        val total = BotPricing.priceForTariff(tariff, period, devices)
        return PlanOption(tariff, period, devices, total)
    }

    /**
     * With no saved landing token, all checkout state including tariffs is wiped and the flow
     * starts at Plan. With a saved token, the selection is kept and the Payment step resumes
     * polling.
     */
    fun bootstrap() {
        scope.launch {
            _loading.value = true
            try {
                val pendingToken = tokens.loadLandingToken()
                if (pendingToken.isNullOrBlank()) {
                    resetCheckoutUi(keepTariffs = false)
                }
                val config = api.getLandingConfig("turraproxy")
                _config.value = config
                _tariffs.value = config.tariffs
                _paymentMethods.value = config.paymentMethods
                // Preselection order: the tariff selected before, if it is still offered; then a
                // name containing "Безлимит"; then "Премиум"; then the first tariff. An empty list
                // selects nothing.
                val preselect = config.tariffs.find { it.id == _selectedTariffId.value }
                    ?: config.tariffs.find { it.name.contains("Безлимит", ignoreCase = true) }
                    ?: config.tariffs.find { it.name.contains("Премиум", ignoreCase = true) }
                    ?: config.tariffs.firstOrNull()
                // selectTariff may change the selected period and resets the device count.
                preselect?.let { selectTariff(it) }
                if (pendingToken.isNullOrBlank()) {
                    _planPhase.value = GuestPlanPhase.Period
                    _step.value = GuestCheckoutStep.Plan
                }
                // The resumed Payment step has no payment URL, because only the token was stored.
                if (!pendingToken.isNullOrBlank()) {
                    purchaseToken = pendingToken
                    _paymentWaiting.value = true
                    _step.value = GuestCheckoutStep.Payment
                    startPolling()
                }
            } catch (t: Exception) {
                // The fallback text is used only when the exception has no message.
                showError(t, "Не удалось загрузить тарифы. Проверьте slug лендинга в админке Bedolaga.")
            } finally {
                _loading.value = false
            }
        }
    }

    /** Clears in-progress payment state; keeps tariffs unless [keepTariffs] is false. */
    fun resetCheckoutUi(keepTariffs: Boolean = true) {
        // Polling is cancelled first so the loop stops using the token that is cleared next.
        stopPolling()
        purchaseToken = null
        deliveredWithoutUrlTries = 0
        _paymentWaiting.value = false
        _paymentUrl.value = null
        _paymentProviderLabel.value = null
        _paymentStatus.value = "Ожидаем оплату…"
        _subscriptionUrl.value = null
        _step.value = GuestCheckoutStep.Plan
        _planPhase.value = GuestPlanPhase.Period
        _alert.value = null
        // The selected tariff id and period are kept even here, so the next bootstrap can
        // preselect the same tariff again.
        if (!keepTariffs) {
            _config.value = null
            _tariffs.value = emptyList()
            _paymentMethods.value = emptyList()
        }
    }

    /**
     * Keeps the current period's days if the new tariff offers them, otherwise picks its shortest
     * period. With 90 days selected and a new tariff offering 30 and 180, the selection becomes
     * 30. A tariff with no periods leaves the period null.
     */
    fun selectTariff(tariff: CabinetTariff) {
        _selectedTariffId.value = tariff.id
        val periods = tariff.periods.orEmpty()
        val keepDays = _selectedPeriodDays.value
        val period = periods.find { it.days == keepDays } ?: periods.minByOrNull { it.days }
        _selectedPeriodDays.value = period?.days
        _selectedDevices.value = tariff.deviceLimit.coerceAtLeast(1)
    }

    /**
     * The days are not checked against the tariff; selectedPeriod returns null later if they do
     * not match.
     */
    fun selectPeriod(days: Int) {
        _selectedPeriodDays.value = days
        _planPhase.value = GuestPlanPhase.Devices
    }

    /**
     * With no tariff selected, the bounds fall back to 1..10.
     */
    fun selectDevices(count: Int) {
        val tariff = selectedTariff()
        val minDev = tariff?.deviceLimit?.coerceAtLeast(1) ?: 1
        val maxDev = tariff?.let { BotPricing.maxDevices(it) } ?: 10
        _selectedDevices.value = count.coerceIn(minDev, maxDev)
    }

    /**
     * Refuses to advance and raises an alert until a valid period is resolved.
     */
    fun goToDevicesPhase() {
        if (selectedPeriod() == null) {
            _alert.value = CheckoutAlert("Выберите срок подписки", AlertType.Error)
            return
        }
        _planPhase.value = GuestPlanPhase.Devices
    }

    fun goToPeriodPhase() {
        _planPhase.value = GuestPlanPhase.Period
    }

    /**
     * Requires both a tariff and a matching period; the device count itself is always clamped.
     */
    fun goToPayment() {
        if (currentPlan() == null) {
            _alert.value = CheckoutAlert("Выберите срок и число устройств", AlertType.Error)
            return
        }
        _step.value = GuestCheckoutStep.Payment
    }

    /**
     * Returns to the Devices sub-phase rather than Period, so going back from Payment lands on the
     * last plan screen.
     */
    fun goToPlans() {
        _step.value = GuestCheckoutStep.Plan
        _planPhase.value = GuestPlanPhase.Devices
    }

    /**
     * The token is added to the pending list before it is cleared, so checkPendingPurchases and
     * recoverSubscriptionUrl can still pick up a payment completed later. The step is left
     * unchanged.
     */
    fun cancelPayment() {
        val token = purchaseToken ?: tokens.loadLandingToken()
        if (token != null) appRepo.rememberPendingPurchase(token)
        stopPolling()
        purchaseToken = null
        tokens.clearLandingToken()
        _paymentWaiting.value = false
        _paymentUrl.value = null
        _paymentProviderLabel.value = null
        _paymentStatus.value = "Ожидаем оплату…"
    }

    /**
     * The plan is captured before launching, so later selection changes do not affect this
     * purchase; without a plan the call does nothing.
     */
    fun pay(method: PaymentMethod, subOption: String?) {
        val plan = currentPlan() ?: return
        // Joins method and sub-option with an underscore: "platega" and "2" give "platega_2", and
        // a blank sub-option gives the method id alone.
        val paymentMethodString = buildPaymentMethodString(method.id, subOption)
        val providerLabel = waitingLabelFor(method, subOption)
        scope.launch {
            dismissAlert()
            _loading.value = true
            try {
                // The contact is derived from the device hwid, so every purchase from one device
                // uses the same value.
                val email = guestContactEmail()
                val (token, url) = api.createLandingPurchase(
                    slug = "turraproxy",
                    tariffId = plan.tariff.id,
                    periodDays = plan.period.days,
                    contactType = "email",
                    contactValue = email,
                    paymentMethod = paymentMethodString,
                    devices = plan.devices,
                )
                // The URL is checked before anything is stored, so a rejected link leaves no token
                // saved.
                if (!PaymentSecurity.isSafePaymentUrl(url)) {
                    throw CabinetApiException("Получена недопустимая ссылка оплаты.")
                }
                purchaseToken = token
                // The token is kept in memory, in the token store for resuming, and in the pending
                // list for later checks.
                tokens.saveLandingToken(token)
                appRepo.rememberPendingPurchase(token)
                // A guest email is written only when none is saved yet, so an existing account
                // email is kept.
                if (appRepo.guestAccountEmail().isNullOrBlank()) {
                    appRepo.saveGuestAccountInfo(guestContactEmail())
                }
                _paymentProviderLabel.value = providerLabel
                _paymentUrl.value = url
                _paymentWaiting.value = true
                _paymentStatus.value = "Ждём подтверждение оплаты от $providerLabel…"
                startPolling()
            } catch (t: Exception) {
                showError(t)
            } finally {
                _loading.value = false
            }
        }
    }

    /**
     * Disabled choices are ignored.
     */
    fun payChoice(choice: PaymentChoice) {
        if (!choice.enabled) return
        pay(choice.method, choice.subOption?.id)
    }

    /**
     * The sort key is false for ids containing "platega", and false sorts first. So ids
     * "yookassa", "platega" and "wata" come out as platega, wata, yookassa. A method without
     * sub-options becomes a single choice, and disabled choices stay in the groups so their reason
     * can be shown.
     */
    fun buildPaymentChoiceGroups(priceKopeks: Int): List<PaymentChoiceGroup> {
        // Platega first, then by method id.
        val methods = _paymentMethods.value.sortedWith(
            compareBy<PaymentMethod> { !it.id.contains("platega", ignoreCase = true) }.thenBy { it.id },
        )
        return methods.mapNotNull { method ->
            val choices = if (method.subOptions.isEmpty()) {
                listOf(paymentChoice(method, null, priceKopeks))
            } else {
                method.subOptions.map { sub -> paymentChoice(method, sub, priceKopeks) }
            }
            if (choices.isEmpty()) return@mapNotNull null
            val providerName = method.displayName.ifBlank { method.id }
            PaymentChoiceGroup(providerName, choices)
        }
    }

    /**
     * Same order as the groups, flattened, with disabled choices removed.
     */
    fun buildPaymentChoices(priceKopeks: Int): List<PaymentChoice> =
        buildPaymentChoiceGroups(priceKopeks).flatMap { it.choices }.filter { it.enabled }

    /**
     * The branch order matters: the platega sub-option matches are checked before wata and the
     * generic cases. Only the first match is highlighted, and only when the amount fits.
     */
    private fun paymentChoice(
        method: PaymentMethod,
        sub: PaymentSubOption?,
        priceKopeks: Int,
    ): PaymentChoice {
        val subId = sub?.id?.lowercase().orEmpty()
        val subName = sub?.name?.lowercase().orEmpty()
        val methodId = method.id.lowercase()
        val providerShort = method.displayName.ifBlank { method.id }
        val methodOk = method.supportsAmount(priceKopeks)
        // enabled comes from supportsAmount, while the reason text comes from amountLimitReason's
        // own min/max check.
        val amountHint = amountLimitReason(method, priceKopeks)

        val (title, subtitle, icon, highlighted) = when {
            methodId.contains("platega") && (subName.contains("сбп") || subId == "2") ->
                Quad("СБП", "Через приложение банка", "⚡", methodOk)
            methodId.contains("platega") && (subName.contains("карт") || subId == "11") ->
                Quad("Банковская карта", "МИР · Visa · Mastercard", "💳", false)
            methodId.contains("platega") && (subName.contains("крипт") || subId == "13") ->
                Quad("Криптовалюта", "USDT · TON · BTC", "₿", false)
            methodId.contains("wata") ->
                Quad(cleanSubName(sub?.name, "Карта / СБП"), "МИР · Visa · Mastercard", "💳", false)
            methodId.contains("platega") ->
                Quad(cleanSubName(sub?.name, providerShort), "", "💰", false)
            else ->
                Quad(cleanSubName(sub?.name, providerShort), "", "💰", false)
        }

        return PaymentChoice(
            method = method,
            subOption = sub,
            providerName = providerShort,
            title = title,
            subtitle = subtitle,
            icon = icon,
            highlighted = highlighted,
            enabled = methodOk,
            disabledReason = amountHint,
        )
    }

    private fun waitingLabelFor(method: PaymentMethod, subOption: String?): String {
        return "платёжной системы"
    }

    /**
     * The minimum is checked first: with a minimum of 10000 and a price of 5000 the result is
     * "Минимум 100 ₽". Null means no limit applies.
     */
    private fun amountLimitReason(method: PaymentMethod, priceKopeks: Int): String? {
        method.minAmountKopeks?.let { min ->
            if (priceKopeks < min) return "Минимум ${formatRub(min)}"
        }
        method.maxAmountKopeks?.let { max ->
            if (priceKopeks > max) return "Максимум ${formatRub(max)}"
        }
        return null
    }

    /**
     * Strips leading symbol, modifier, currency and whitespace characters, so "💳 Карта" becomes
     * "Карта". A name made only of such characters is returned trimmed but otherwise unchanged.
     */
    private fun cleanSubName(name: String?, fallback: String): String {
        val raw = name?.trim().orEmpty()
        if (raw.isBlank()) return fallback
        val cleaned = raw.replace(Regex("^[\\p{So}\\p{Sk}\\p{Sc}\\s]+"), "")
        return cleaned.ifBlank { raw }
    }

    private fun buildPaymentMethodString(methodId: String, subOption: String?): String =
        if (!subOption.isNullOrBlank()) "${methodId}_$subOption" else methodId

    /**
     * Polls once right away, then every 3 s, and gives up when more than 20 minutes (1,200,000 ms)
     * have passed since the start. runCatching swallows a failed request, so the loop keeps going.
     */
    private fun startPolling() {
        stopPolling()
        pollStartedAt = System.currentTimeMillis()
        pollJob = scope.launch {
            runCatching { pollOnce() }
            while (isActive) {
                delay(3_000)
                if (System.currentTimeMillis() - pollStartedAt > 20 * 60 * 1000) {
                    // stopPolling cancels this same job; the return then leaves the loop
                    // immediately.
                    stopPolling()
                    _paymentWaiting.value = false
                    _alert.value = CheckoutAlert(
                        "Не дождались подтверждения оплаты. Если деньги списались — " +
                            "нажмите «Открыть страницу оплаты» ещё раз или напишите в поддержку.",
                        AlertType.Info,
                    )
                    return@launch
                }
                runCatching { pollOnce() }
            }
        }
    }

    /**
     * Runs one extra poll alongside the loop, and only while a payment is being awaited.
     */
    fun refreshPaymentStatus() {
        if (!_paymentWaiting.value) return
        scope.launch {
            runCatching { pollOnce() }
        }
    }

    private suspend fun pollOnce() {
        // Falls back to the stored landing token; with neither available the poll does nothing.
        val token = purchaseToken ?: tokens.loadLandingToken() ?: return
        var status = api.getLandingPurchaseStatus(token)
        // For a paid state with any credentials, the account data is saved before activation or
        // URL handling can fail.
        if (status.status == "delivered" || status.status == "pending_activation" || status.status == "paid") {
            if (status.cabinetPassword != null || status.autoLoginToken != null ||
                status.cabinetEmail != null
            ) {
                persistAccountInfo(status, token)
            }
        }
        val providerLabel = _paymentProviderLabel.value ?: "платёжной системы"
        // "delivered", "pending_activation" and unknown states all show the generic checking text.
        when (status.status) {
            "pending" -> _paymentStatus.value = "Ждём подтверждение оплаты от $providerLabel…"
            "paid" -> _paymentStatus.value = "Оплата получена. Подготавливаем подписку…"
            else -> _paymentStatus.value = "Проверяем оплату…"
        }
        // Activation replaces status, so the when below acts on the state returned by activation.
        if (status.status == "pending_activation") {
            persistAccountInfo(status, token)
            status = api.activateLandingPurchase(token)
            persistAccountInfo(status, token)
        }
        when (status.status) {
            "delivered" -> {
                persistAccountInfo(status, token)
                // An unsafe URL counts as missing, which triggers establishAfterPurchase and then
                // a recovery pass over all known tokens.
                var url = status.subscriptionUrl?.takeIf { PaymentSecurity.isSafeSubscriptionUrl(it) }
                if (url == null) {
                    _paymentStatus.value = "Оплата получена. Получаем ссылку подписки…"
                    runCatching {
                        TurraVpnApp.instance.subscriptionManage.establishAfterPurchase(
                            status, token,
                        )
                    }
                    url = runCatching { recoverSubscriptionUrl() }.getOrNull()
                        ?.takeIf { PaymentSecurity.isSafeSubscriptionUrl(it) }
                }
                if (url != null) {
                    completeDelivered(status, token, url)
                    return
                }
                // Polls that reach here without a URL are counted. On the 6th, about 15 s after
                // the first at the 3 s interval (sooner if refreshPaymentStatus adds polls), the
                // flow moves to Done with an info alert and the token is cleared.
                deliveredWithoutUrlTries++
                if (deliveredWithoutUrlTries >= 6) {
                    persistAccountInfo(status, token)
                    stopPolling()
                    _paymentWaiting.value = false
                    tokens.clearLandingToken()
                    purchaseToken = null
                    _step.value = GuestCheckoutStep.Done
                    _alert.value = CheckoutAlert(
                        "Оплата прошла, но ссылка подписки не пришла. Откройте вкладку «Подписка» или напишите в поддержку.",
                        AlertType.Info,
                    )
                }
            }
            "failed", "expired" -> {
                // The token leaves the pending list and polling stops; the step stays at Payment.
                // Other states such as "pending" or "paid" skip both branches and wait for the
                // next poll.
                appRepo.forgetPendingPurchase(token)
                stopPolling()
                _paymentWaiting.value = false
                _alert.value = CheckoutAlert(
                    "Оплата не прошла или истекла.",
                    AlertType.Error,
                )
            }
        }
    }

    /** Try recovering subscription URL from any known purchase token, then from the cabinet. */
    suspend fun recoverSubscriptionUrl(): String? {
        // Saves a guest identity first, if a subscription exists without an account email.
        ensureGuestIdentity()
        // Tries each token in turn and swallows a failure on any single one. The first safe URL is
        // saved, published and returned.
        for (token in purchaseTokenCandidates()) {
            val url = runCatching {
                var status = api.getLandingPurchaseStatus(token)
                if (status.status == "pending_activation") {
                    status = api.activateLandingPurchase(token)
                }
                // Paid tokens leave the pending list even when they carry no URL yet.
                if (isPaidStatus(status.status)) {
                    persistAccountInfo(status, token)
                    appRepo.forgetPendingPurchase(token)
                }
                if (status.status == "failed" || status.status == "expired") {
                    appRepo.forgetPendingPurchase(token)
                }
                status.subscriptionUrl?.takeIf { PaymentSecurity.isSafeSubscriptionUrl(it) }
            }.getOrNull()
            if (url != null) {
                appRepo.saveSubscriptionUrl(url)
                _subscriptionUrl.value = url
                return url
            }
        }
        // The cabinet lookup is the last resort; a failure there or a null result returns null.
        val url = runCatching {
            TurraVpnApp.instance.subscriptionManage.recoverSubscriptionUrlFromCabinet()
        }.getOrNull() ?: return null
        appRepo.saveSubscriptionUrl(url)
        _subscriptionUrl.value = url
        return url
    }

    /**
     * Order: saved purchase tokens, pending tokens, the single stored guest token, the in-memory
     * token, then the landing store. Blanks are dropped, and a duplicate keeps its first position.
     */
    private fun purchaseTokenCandidates(): List<String> =
        (appRepo.guestPurchaseTokens() +
            appRepo.guestPendingTokens() +
            listOfNotNull(
                appRepo.guestPurchaseToken(),
                purchaseToken,
                tokens.loadLandingToken(),
            ))
            .filter { it.isNotBlank() }
            .distinct()

    private fun isPaidStatus(status: String?): Boolean =
        status == "delivered" || status == "pending_activation" || status == "paid"

    /** Checks pending purchases and stores any delivered subscription. */
    suspend fun checkPendingPurchases() {
        // A URL is saved only when no subscription is stored yet, so an existing one is never
        // overwritten here. Paid and failed tokens both leave the pending list, while others stay
        // for the next check.
        for (token in appRepo.guestPendingTokens()) {
            runCatching {
                var status = api.getLandingPurchaseStatus(token)
                if (status.status == "pending_activation") {
                    status = api.activateLandingPurchase(token)
                }
                if (isPaidStatus(status.status)) {
                    persistAccountInfo(status, token)
                    val url = status.subscriptionUrl?.takeIf { PaymentSecurity.isSafeSubscriptionUrl(it) }
                    if (url != null && !appRepo.hasSavedSubscription()) {
                        appRepo.saveSubscriptionUrl(url)
                        _subscriptionUrl.value = url
                    }
                    appRepo.forgetPendingPurchase(token)
                } else if (status.status == "failed" || status.status == "expired") {
                    appRepo.forgetPendingPurchase(token)
                }
            }
        }
    }

    fun activateInApp(onDone: () -> Unit) {
        // The in-memory URL wins over the saved one. A missing or unsafe URL raises an alert
        // synchronously, and onDone runs only after activate succeeds, inside the coroutine.
        val url = _subscriptionUrl.value ?: appRepo.savedSubscriptionUrl()
        if (!url.isNullOrBlank()) {
            if (!PaymentSecurity.isSafeSubscriptionUrl(url)) {
                _alert.value = CheckoutAlert("Недопустимая ссылка подписки.", AlertType.Error)
                return
            }
            scope.launch {
                _loading.value = true
                try {
                    appRepo.activate(url)
                    onDone()
                } catch (t: Exception) {
                    showError(t)
                } finally {
                    _loading.value = false
                }
            }
        } else {
            _alert.value = CheckoutAlert(
                "Ссылка подписки не найдена. Обновите подписку или купите снова.",
                AlertType.Error,
            )
        }
    }

    /** "Подключиться" on the Done step: activates the delivered subscription; false when there is no usable link (the alert says why). */
    fun connectNow(): Boolean {
        dismissAlert()
        activateInApp {}
        // True means activation was launched, not that it finished; a later activation error shows
        // up in the alert afterwards.
        return _alert.value == null
    }

    /** Hidden contact email for landing API (not shown in UI). */
    private fun guestContactEmail(): String {
        // Dashes are removed and the hwid lowercased, so the same device always produces the same
        // address.
        val id = hwid.getHwid().replace("-", "").lowercase()
        return "android.$id@guest.example"
    }

    /**
     * A saved account email takes precedence over the derived one.
     */
    fun accountEmail(): String =
        appRepo.guestAccountEmail() ?: guestContactEmail()

    fun savedCabinetPassword(): String? = appRepo.guestCabinetPassword()

    fun savedAutoLoginToken(): String? = appRepo.guestAutoLoginToken()

    /** Saves a guest identity when a subscription exists but the account email is blank. */
    fun ensureGuestIdentity() {
        // Nothing is saved unless a subscription exists, the email is blank, and either cabinet
        // recovery data or a landing token is present.
        if (!appRepo.hasSavedSubscription()) return
        if (appRepo.guestAccountEmail().isNullOrBlank() &&
            (appRepo.hasCabinetRecoveryData() || !tokens.loadLandingToken().isNullOrBlank())
        ) {
            appRepo.saveGuestAccountInfo(guestContactEmail())
        }
    }

    /**
     * True if any of the four sources holds data.
     */
    fun hasRecoverablePurchaseToken(): Boolean =
        appRepo.hasCabinetRecoveryData() ||
            !tokens.loadLandingToken().isNullOrBlank() ||
            !tokens.refreshToken.isNullOrBlank() ||
            !tokens.accessToken.isNullOrBlank()

    private fun persistAccountInfo(status: LandingPurchaseStatus, activeToken: String? = null) {
        // A blank cabinet email falls back to the derived guest address; without activeToken, the
        // stored guest purchase token is reused.
        val email = status.cabinetEmail?.takeIf { it.isNotBlank() } ?: guestContactEmail()
        appRepo.saveGuestAccountInfo(
            email = email,
            cabinetPassword = status.cabinetPassword,
            autoLoginToken = status.autoLoginToken,
            purchaseToken = activeToken ?: appRepo.guestPurchaseToken(),
        )
    }

    private suspend fun completeDelivered(status: LandingPurchaseStatus, token: String, url: String) {
        // The URL and account data are saved before establishAfterPurchase, whose failure is
        // swallowed, so Done is reached either way.
        deliveredWithoutUrlTries = 0
        appRepo.forgetPendingPurchase(token)
        _subscriptionUrl.value = url
        appRepo.saveSubscriptionUrl(url)
        val email = status.cabinetEmail?.takeIf { it.isNotBlank() } ?: guestContactEmail()
        appRepo.saveGuestAccountInfo(
            email = email,
            cabinetPassword = status.cabinetPassword,
            autoLoginToken = status.autoLoginToken,
            purchaseToken = token,
        )
        runCatching {
            TurraVpnApp.instance.subscriptionManage.establishAfterPurchase(status, token)
        }
        _step.value = GuestCheckoutStep.Done
        _paymentWaiting.value = false
        // When called from the poll job this cancels that job, but the following lines do not
        // suspend, so they still run.
        stopPolling()
        tokens.clearLandingToken()
        purchaseToken = null
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    private fun showError(e: Exception, fallback: String? = null) {
        // Timeouts get a fixed text, whether typed as SocketTimeoutException or only named in the
        // message; otherwise the message is shown, then the fallback, then a generic text.
        val msg = when (e) {
            is CabinetApiException -> e.message ?: fallback ?: "Ошибка"
            is SocketTimeoutException ->
                "Сервер не ответил вовремя. Проверьте интернет и попробуйте снова или выберите СБП."
            else -> if (e.message?.contains("timeout", ignoreCase = true) == true) {
                "Превышено время ожидания. Попробуйте ещё раз или выберите другой способ оплаты."
            } else {
                e.message ?: fallback ?: "Неизвестная ошибка"
            }
        }
        _alert.value = CheckoutAlert(msg, AlertType.Error)
    }

    companion object {
        /**
         * 12900 kopeks gives 129.0, a whole number, so the result is "129 ₽"; 12950 gives "129,50
         * ₽", with the Russian locale's comma.
         */
        fun formatRub(kopeks: Int): String {
            val rub = kopeks / 100.0
            return if (rub == rub.toLong().toDouble()) {
                String.format(Locale("ru", "RU"), "%.0f ₽", rub)
            } else {
                String.format(Locale("ru", "RU"), "%.2f ₽", rub)
            }
        }

        /**
         * Uses the tariff-aware price when a tariff is given, then spreads it over the months. If
         * the total is 29900 and monthsFromDays returns 3, the result is 99.67 rounded to "100
         * ₽/мес".
         */
        fun monthlyPrice(period: TariffPeriod, devices: Int = 1, tariff: CabinetTariff? = null): String {
            val totalKopeks = if (tariff != null) {
                BotPricing.priceForTariff(tariff, period, devices)
            } else {
                BotPricing.priceWithDevices(period.priceKopeks, period.days, devices)
            }
            val months = BotPricing.monthsFromDays(period.days)
            val perMonth = totalKopeks.toDouble() / months / 100.0
            return String.format(Locale("ru", "RU"), "%.0f ₽/мес", perMonth)
        }

        fun periodLabelRu(period: TariffPeriod): String = BotPricing.periodTitleRu(period.days)

        /**
         * Unlimited when the flag is set, the limit is 0 or less, the limit is 99999 or more, or
         * the name says so; a limit of 50 gives "50 ГБ".
         */
        fun trafficLabel(tariff: CabinetTariff): String = when {
            tariff.isUnlimitedTraffic -> "Безлимит"
            tariff.trafficLimitGb <= 0 -> "Безлимит"
            tariff.trafficLimitGb >= 99999 -> "Безлимит"
            tariff.name.contains("Безлимит", ignoreCase = true) -> "Безлимит"
            else -> "${tariff.trafficLimitGb} ГБ"
        }
    }

    /**
     * Holds the four fields that paymentChoice destructures from its when branches.
     */
    private data class Quad(
        val title: String,
        val subtitle: String,
        val icon: String,
        val highlighted: Boolean,
    )
}
