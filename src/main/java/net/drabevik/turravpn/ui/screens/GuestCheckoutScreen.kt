/*
 * Renders the guest purchase flow as three steps (plan, payment, done) in Jetpack Compose, driven
 * entirely by GuestCheckoutRepository. The screen collects the repository's StateFlows, picks the
 * composable for the current step, and turns every tap into a repository call such as
 * selectTariff, selectPeriod, goToPayment, payChoice, cancelPayment or connectNow. The step itself
 * comes only from the repository's flow, and nothing here sets it directly. Side effects tie the
 * flow to the platform: bootstrap on entry, opening the payment URL in a browser while a payment
 * is waiting, and a status refresh on each resume. The system back button and the header arrow
 * share onBackAction, while the header close button goes through onNextAction.
 */
package net.drabevik.turravpn.ui.screens

import android.content.ClipboardManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PersistableBundle
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.Icons
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import net.drabevik.turravpn.core.cabinet.BotPricing
import net.drabevik.turravpn.core.cabinet.CabinetTariff
import net.drabevik.turravpn.core.cabinet.GuestCheckoutStep
import net.drabevik.turravpn.core.cabinet.GuestPlanPhase
import net.drabevik.turravpn.core.cabinet.TariffPeriod
import net.drabevik.turravpn.R
import net.drabevik.turravpn.state.AlertType
import net.drabevik.turravpn.state.CheckoutAlert
import net.drabevik.turravpn.state.GuestCheckoutRepository
import net.drabevik.turravpn.ui.components.Badge
import net.drabevik.turravpn.ui.components.BadgeStyle
import net.drabevik.turravpn.ui.components.glass
import net.drabevik.turravpn.ui.components.Mascot
import net.drabevik.turravpn.ui.components.PrimaryButton
import net.drabevik.turravpn.ui.components.SecondaryButton
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.accentLight
import net.drabevik.turravpn.ui.theme.bg
import net.drabevik.turravpn.ui.theme.bgGradient
import net.drabevik.turravpn.ui.theme.border
import net.drabevik.turravpn.ui.theme.Border
import net.drabevik.turravpn.ui.theme.border as borderColor
import net.drabevik.turravpn.ui.theme.selectedFill
import net.drabevik.turravpn.ui.theme.Danger
import net.drabevik.turravpn.ui.theme.danger
import net.drabevik.turravpn.ui.theme.onPrimary
import net.drabevik.turravpn.ui.theme.Success
import net.drabevik.turravpn.ui.theme.success
import net.drabevik.turravpn.ui.theme.surface
import net.drabevik.turravpn.ui.theme.SurfaceAlt
import net.drabevik.turravpn.ui.theme.surfaceAlt
import net.drabevik.turravpn.ui.theme.textFaint
import net.drabevik.turravpn.ui.theme.TextFaint
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.TextMuted
import net.drabevik.turravpn.ui.theme.TextPrimary
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.theme.TurraFont
import net.drabevik.turravpn.ui.theme.turraFont
import net.drabevik.turravpn.ui.theme.Warning
import net.drabevik.turravpn.ui.theme.warning

// Checkout screen for guests: collects the checkout state, runs its side effects,
// and lays out the header, step indicator and the active step.
@Composable
fun GuestCheckoutScreen(
    checkout: GuestCheckoutRepository,
    onClose: () -> Unit,
    onActivated: () -> Unit,
    fullScreen: Boolean = false,
) {
    // Each collectAsStateWithLifecycle call turns a repository StateFlow into Compose state, and
    // by default it collects only while the lifecycle is at least STARTED. A new value recomposes
    // this screen, which then hands plain values down to the step composables.
    val context = LocalContext.current
    val step by checkout.step.collectAsStateWithLifecycle()
    val planPhase by checkout.planPhase.collectAsStateWithLifecycle()
    val loading by checkout.loading.collectAsStateWithLifecycle()
    val alert by checkout.alert.collectAsStateWithLifecycle()
    val paymentWaiting by checkout.paymentWaiting.collectAsStateWithLifecycle()
    val paymentUrl by checkout.paymentUrl.collectAsStateWithLifecycle()
    val tariffs by checkout.tariffs.collectAsStateWithLifecycle()

    // Keyed on Unit, so bootstrap runs once each time this screen enters composition and not on
    // every recomposition. Leaving the screen and coming back runs it again.
    LaunchedEffect(Unit) { checkout.bootstrap() }

    // Opens the payment page in the browser once a payment is pending.
    LaunchedEffect(paymentUrl, paymentWaiting) {
        // The effect restarts whenever either key changes. A new URL that arrives while still
        // waiting opens the browser again, and so does the screen re-entering composition with a
        // payment still pending. A null or blank URL opens nothing.
        if (paymentWaiting && !paymentUrl.isNullOrBlank()) {
            // runCatching drops any exception from startActivity, for example when no installed
            // app can handle the link. The screen stays up and the payment simply keeps waiting.
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)),
                )
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Reacts to the app returning to the foreground while a payment is pending. The observer is
    // added once and reads the current state, since a newly added observer gets ON_RESUME at once.
    val waiting by rememberUpdatedState(paymentWaiting)
    // Keyed on the lifecycle owner: if the owner changes, onDispose removes the old observer and a
    // new one is added to the new owner's lifecycle.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME &&
                    waiting
                ) {
                    // Each resume while waiting, such as each return from the browser, triggers
                    // one status refresh. Nothing is refreshed on resume when no payment is
                    // pending.
                    checkout.refreshPaymentStatus()
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops the refreshes once the screen leaves composition.
        // Without it, resume events would keep calling the repository for a screen that is gone.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // BackHandler is enabled unconditionally, so system back never reaches outer handlers while
    // this screen is composed. It runs the latest lambda, so step and paymentWaiting come from the
    // most recent recomposition, just as they do for the header arrow.
    BackHandler {
        onBackAction(onClose, checkout, step, paymentWaiting)
    }

    val scroll = rememberScrollState()
    // Keyed on step, so every step change moves the shared scroll state back to the top. Without
    // it, a new step would open at the scroll offset the previous one was left at.
    LaunchedEffect(step) { scroll.scrollTo(0) }

    // The when is an expression without else, so adding a value to GuestCheckoutStep stops
    // compilation here until it has a title. The same holds for every when over the step in this
    // screen.
    val title =
        when (step) {
            GuestCheckoutStep.Plan -> "Подписка"
            GuestCheckoutStep.Payment -> "Оплата"
            GuestCheckoutStep.Done -> "Готово"
        }
    // Used only as the close icon's content description, so on Done, accessibility services
    // announce the button as finishing rather than closing.
    val closeLabel =
        if (step == GuestCheckoutStep.Done) {
            "Готово"
        } else {
            "Закрыть"
        }

    // In fullScreen mode no status-bar inset is added here, so the header can sit under the status
    // bar unless the host pads it. The navigation-bar inset is always applied.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(bgGradient)
                .then(if (!fullScreen) Modifier.statusBarsPadding() else Modifier)
                .navigationBarsPadding(),
    ) {
        // Back always goes through onBackAction. Close is disabled (onClose null) only on the
        // Payment step with no pending payment, which leaves back as the way to return to the
        // plans. In every other state, close runs onNextAction.
        CheckoutHeader(
            title = title,
            onBack = { onBackAction(onClose, checkout, step, paymentWaiting) },
            closeLabel = closeLabel,
            onClose =
                if (step == GuestCheckoutStep.Payment && !paymentWaiting) {
                    null
                } else {
                    {
                        onNextAction(checkout, onClose, step, paymentWaiting)
                    }
                },
        )
        StepIndicator(step)

        // The full-size spinner replaces the content only during the first load of the Plan step,
        // before any tariffs have arrived. Once a list exists, later loads only disable the pay
        // button through busy and keep the list on screen. The alert banner is hidden while this
        // spinner shows.
        if (loading && step == GuestCheckoutStep.Plan && tariffs.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = accent)
            }
        } else {
            // weight(1f) gives the scrolling column the height left under the header and step
            // indicator. verticalScroll needs that bounded height to scroll, rather than growing
            // past the screen.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .verticalScroll(scroll)
                        .padding(horizontal = 20.dp),
            ) {
                // The banner sits inside the scrolled column above the step content, so it appears
                // on any step and scrolls away with it.
                alert?.let { AlertBanner(it) }
                when (step) {
                    GuestCheckoutStep.Plan ->
                        PlanStep(
                            repository = checkout,
                            busy = loading,
                            phase = planPhase,
                        )
                    // loading becomes PaymentStep's paymentBusy, which disables the payment cards.
                    // paymentWaiting decides between the waiting block and the list of choices.
                    GuestCheckoutStep.Payment -> PaymentStep(checkout, loading, paymentWaiting)
                    // onActivated is passed to DoneStep as onDone, so either the 'На главную' or
                    // the 'Позже' button ends in it.
                    GuestCheckoutStep.Done -> DoneStep(checkout, loading, onActivated)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

// Back (system or header arrow): from payment to the plan, or out of a pending payment; elsewhere the
// screen closes.
private fun onBackAction(
    onClose: () -> Unit,
    checkout: GuestCheckoutRepository,
    step: GuestCheckoutStep,
    paymentWaiting: Boolean,
) {
    // Branch order matters: the pending-payment check must come before the plain Payment branch.
    // Otherwise, back during a pending payment would go to the plans without cancelling it. Plan
    // and Done both fall through to onClose.
    when {
        step == GuestCheckoutStep.Payment && paymentWaiting -> checkout.cancelPayment()
        step == GuestCheckoutStep.Payment -> checkout.goToPlans()
        else -> onClose()
    }
}

// The header's close/done action: a pending payment is set aside (it is still checked later),
// then the screen closes.
private fun onNextAction(
    checkout: GuestCheckoutRepository,
    onClose: () -> Unit,
    step: GuestCheckoutStep,
    paymentWaiting: Boolean,
) {
    // onClose runs after the optional cancel in every case, so the close button always leaves the
    // screen. On Plan and Done it is nothing but onClose.
    if (step == GuestCheckoutStep.Payment && paymentWaiting) checkout.cancelPayment()
    onClose()
}

/**
 * Header row with a back arrow, a title that takes the spare width, and a close button. A null
 * onClose disables the close button and dims its icon instead of removing it, so the title keeps
 * the same width on every step.
 */
@Composable
private fun CheckoutHeader(
    title: String,
    onBack: () -> Unit,
    closeLabel: String,
    onClose: (() -> Unit)?,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Назад",
                tint = Color(0xFFE8F4FF),
            )
        }
        Text(
            title,
            style = MaterialTheme.typography.titleMedium,
            color = Color(0xFFE8F4FF),
            modifier = Modifier.weight(1f),
        )
        // A disabled IconButton ignores taps, so the no-op passed for a null onClose is never
        // invoked. It is there only because onClick cannot be null.
        IconButton(
            onClick = onClose ?: {},
            enabled = onClose != null,
        ) {
            Icon(
                Icons.Default.Close,
                contentDescription = closeLabel,
                tint = if (onClose != null) Color(0xFF7AA8CC) else Color(0xFF3D5568),
                modifier = Modifier.size(22.dp),
            )
        }
    }
}

/**
 * Errors use Danger, successes Success, and Info alerts use the Warning colour. The border draws
 * that colour at 40% alpha, while the message text uses it at full strength.
 */
@Composable
private fun AlertBanner(alert: CheckoutAlert) {
    val colors = when (alert.type) {
        AlertType.Error -> Danger
        AlertType.Success -> Success
        AlertType.Info -> Warning
    }
    Box(
        Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceAlt)
            .border(1.dp, colors.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .padding(12.dp),
    ) {
        Text(alert.message, color = colors, fontSize = 13.sp, fontFamily = TurraFont)
    }
}

/**
 * Translucent scrim at 60% of bg with a centred spinner. fillMaxSize is chained after the caller's
 * modifier, so the overlay fills whatever area the caller places it in.
 */
@Composable
private fun LoadingOverlay(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize().background(bg.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = accent, strokeWidth = 3.dp)
    }
}

/** "Тариф" · "Оплата" · "Готово" — 3 round steps, active=accent fill, done=✓. */
@Composable
private fun StepIndicator(step: GuestCheckoutStep) {
    // The order of these labels must match the idx mapping below, because label i is drawn as
    // done, active or pending by comparing i with idx.
    val labels = listOf("Тариф", "Оплата", "Готово")
    val idx = when (step) {
        GuestCheckoutStep.Plan -> 0
        GuestCheckoutStep.Payment -> 1
        GuestCheckoutStep.Done -> 2
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 15dp connector line precedes every label except the first, so three labels get two
        // connectors. Example for Payment, idx 1: label 0 is done and shows ✓ in the success
        // colour. Label 1 is active, with an accent fill and the digit 2. Label 2 is pending and
        // shows a muted 3.
        labels.forEachIndexed { i, label ->
            if (i > 0) Box(Modifier.width(15.dp).height(1.dp).background(border))
            val done = i < idx
            val active = i == idx
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(23.dp).clip(CircleShape)
                        .background(if (active) accent else Color.Transparent)
                        .border(1.dp, if (active) accent else border, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (done) "✓" else "${i + 1}",
                        color = if (active) onPrimary else if (done) success else textMuted,
                        fontSize = 10.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont,
                    )
                }
                Spacer(Modifier.width(5.dp))
                Text(
                    label,
                    color = if (active || done) textPrimary else textMuted,
                    fontSize = 10.sp, fontFamily = turraFont,
                )
            }
        }
    }
    // The spacer follows the Row and lands in the caller's Column, where it makes the gap between
    // the indicator and the step content.
    Spacer(Modifier.height(8.dp))
}

// Plan selection step of the guest checkout: tariffs, periods and device count.
@Composable
private fun PlanStep(
    repository: GuestCheckoutRepository,
    busy: Boolean,
    phase: GuestPlanPhase,
) {
    // PlanStep collects these repository flows itself instead of receiving them from the screen.
    // tariffs is collected here and also at screen level, and both reads come from the same
    // StateFlow.
    val tariffs by repository.tariffs.collectAsStateWithLifecycle()
    val selectedTariffId by repository.selectedTariffId.collectAsStateWithLifecycle()
    val selectedPeriodDays by repository.selectedPeriodDays.collectAsStateWithLifecycle()
    val selectedDevices by repository.selectedDevices.collectAsStateWithLifecycle()
    // When selectedTariff() returns null, the first tariff is used, so periods and devices still
    // draw. That tariff's card is highlighted only if selectedTariffId matches its id.
    val tariff = repository.selectedTariff() ?: tariffs.firstOrNull()

    // Tariff cards appear only when there are two or more tariffs. With exactly one, its name is
    // drawn as a heading instead. With none, the early return below ends the step.
    if (tariffs.size > 1) {
        // chunked(2) lays out the cards two per row. For example, three tariffs give rows [a, b]
        // and [c], and the trailing weighted Spacer fills the second half so c keeps half the
        // width.
        tariffs.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { planOption ->
                    val highlighted = selectedTariffId == planOption.id
                    val shape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp)
                    // The longest period supplies the 'от … / мес' price. A tariff without periods
                    // yields null and shows only its name.
                    val bestPeriod = planOption.periods.maxByOrNull { it.days }
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 68.dp)
                            .glass(shape, tint = highlighted)
                            .then(
                                if (highlighted) Modifier.border(2.dp, accent.copy(alpha = 0.8f), shape) else Modifier
                            )
                            .clickable { repository.selectTariff(planOption) }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(planOption.name, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, fontFamily = turraFont, maxLines = 2)
                        if (bestPeriod != null) {
                            // Uses the raw priceKopeks with no device pricing, so the figure can
                            // differ from the device-adjusted period cards below. Example:
                            // priceKopeks 120000 with monthsFromDays returning 12 gives 10000
                            // kopeks, which formatRub then renders.
                            val perMonth = Math.round(
                                bestPeriod.priceKopeks.toDouble() / BotPricing.monthsFromDays(bestPeriod.days)
                            ).toInt()
                            Text("от ${GuestCheckoutRepository.formatRub(perMonth)} / мес", color = textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont)
                        }
                    }
                }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
        }
    } else if (tariff != null) {
        Text(tariff.name, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, fontFamily = turraFont)
        Spacer(Modifier.height(6.dp))
    }
    // Everything below needs a tariff. With no tariffs at all, the step ends here, having drawn
    // nothing.
    if (tariff == null) return

    // Сроки — по два в ряд: выгода считается от цены минимального срока.
    Spacer(Modifier.height(8.dp))
    // Sorting by days makes the first entry the shortest period, and its device-adjusted monthly
    // price is the base that every saving is measured against. baseMonthly is null when the tariff
    // has no periods.
    val periods = tariff.periods.sortedBy { it.days }
    val baseMonthly = periods.firstOrNull()?.let { base ->
        BotPricing.priceForTariff(tariff, base, selectedDevices).toDouble() /
            BotPricing.monthsFromDays(base.days)
    }
    periods.chunked(2).forEach { row ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { period ->
                val total = BotPricing.priceForTariff(tariff, period, selectedDevices)
                val monthly = total.toDouble() / BotPricing.monthsFromDays(period.days)
                // The saving is the rounded percentage below the base monthly price. Example: a
                // base of 30000 kopeks a month and a period totalling 150000 over 6 months gives
                // 25000 a month, so (1 − 25000/30000)·100 ≈ 16.7, which rounds to 17. A zero or
                // negative base yields null, skipping the division.
                val saving = baseMonthly
                    ?.takeIf { it > 0.0 }
                    ?.let { base -> Math.round((1 - monthly / base) * 100).toInt() }
                // Only a positive saving gets a badge, so the base period (0%) and any period that
                // costs more per month show none. isHot marks periods of 170 to 190 days
                // inclusive. Selection is matched by days, the same key that planStepSelectPeriod
                // stores.
                PeriodCard(
                    title = BotPricing.periodTitleRu(period.days),
                    price = GuestCheckoutRepository.formatRub(total),
                    perMonth = GuestCheckoutRepository.formatRub(Math.round(monthly).toInt()),
                    discountPercent = saving?.takeIf { it > 0 },
                    isHot = period.days in 170..190,
                    selected = selectedPeriodDays == period.days,
                    modifier = Modifier.weight(1f),
                    onClick = { planStepSelectPeriod(repository, period) },
                )
            }
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
    }

    // Устройства: сколько включено, сколько максимум, что стоит каждое доп.
    val included = tariff.deviceLimit.coerceAtLeast(1)
    // The stepper runs from included (deviceLimit raised to at least 1) up to maxDevices. A tariff
    // whose maximum does not exceed included gets no stepper at all.
    val maxDevices = BotPricing.maxDevices(tariff)
    val chosen = repository.selectedPeriod()
    // The price of one device beyond the included count, for the selected period only, taken as
    // the difference of two priceForTariff calls. Example: 30000 at included and 35000 at included
    // + 1 give 5000. It is null when no period is selected, which hides the per-device line.
    val extraPrice = chosen?.let { period ->
        BotPricing.priceForTariff(tariff, period, included + 1) -
            BotPricing.priceForTariff(tariff, period, included)
    }
    if (maxDevices > included) {
        Spacer(Modifier.height(2.dp))
        // The line stays empty unless the extra price is known and positive. DevicesStepper skips
        // a blank label, so free extra devices show no price line.
        val extraLine = if (extraPrice != null && extraPrice > 0) {
            "+${GuestCheckoutRepository.formatRub(extraPrice)} за каждое"
        } else ""
        DevicesStepper(
            value = selectedDevices,
            min = included,
            max = maxDevices,
            label = extraLine,
            onChange = { repository.selectDevices(it) },
        )
    }
    Spacer(Modifier.height(12.dp))

    // Общие свойства тарифа — что даёт подписка.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glass(androidx.compose.foundation.shape.RoundedCornerShape(22.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Four fixed lines in two rows of two. maxLines 1 cuts a long line rather than wrapping
        // it. The device line repeats the maxDevices value used by the stepper above.
        val lines = listOf(
            GuestCheckoutRepository.trafficLabel(tariff),
            "Все локации",
            "До $maxDevices устройств",
            "Обход РФ",
        )
        lines.chunked(2).forEach { pair ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                pair.forEach { line ->
                    Row(
                        modifier = Modifier
                            .weight(1f)
                            .padding(vertical = 5.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("✓", color = accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        Text(line, color = textMuted, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont, maxLines = 1)
                    }
                }
            }
        }
    }

    // When currentPlan() returns null, the button reads 'Выберите срок' and stays disabled. It is
    // also disabled while busy, so goToPayment cannot be triggered from here during a load.
    val plan = repository.currentPlan()
    Spacer(Modifier.height(18.dp))
    PrimaryButton(
        text = if (plan != null) "Оплатить ${GuestCheckoutRepository.formatRub(plan.totalKopeks)}" else "Выберите срок",
        enabled = !busy && plan != null,
        onClick = { repository.goToPayment() },
    )
    if (plan != null) {
        Spacer(Modifier.height(10.dp))
        // The summary under the button appears only with a plan, and it is built from the plan's
        // own period and device count rather than from the raw selection flows.
        Text(
            "${GuestCheckoutRepository.periodLabelRu(plan.period)} · ${BotPricing.devicesLabel(plan.devices)} · без автопродления",
            modifier = Modifier.fillMaxWidth(),
            color = textFaint,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = turraFont,
            textAlign = TextAlign.Center,
        )
    }
}

// Plan-step selection helper: picks the tapped period by its length in days.
private fun planStepSelectPeriod(repository: GuestCheckoutRepository, period: TariffPeriod) {
    // Selection is stored as a number of days, and PlanStep highlights a card by comparing
    // selectedPeriodDays with period.days. Two periods of equal length would therefore both be
    // highlighted.
    repository.selectPeriod(period.days)
}

// Card that draws one subscription period option.
@Composable
private fun PeriodCard(title: String, price: String, perMonth: String, discountPercent: Int?, isHot: Boolean, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // heightIn(min = 112dp), together with the weighted Spacer below, pushes the price lines to
    // the bottom of the card. A card without a discount badge still keeps its price at the bottom
    // instead of right under the title.
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = modifier
            .heightIn(min = 112.dp)
            .glass(shape, tint = selected)
            .then(if (selected) Modifier.border(2.dp, accent.copy(alpha = 0.8f), shape) else Modifier)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 13.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, fontFamily = turraFont, modifier = Modifier.weight(1f))
            // The badge shares the title row, and the title's weight(1f) pushes it to the right
            // edge.
            if (isHot) Badge("Хит", style = BadgeStyle.Hot)
        }
        if (discountPercent != null) {
            Spacer(Modifier.height(6.dp))
            Badge("Выгода −$discountPercent%", style = BadgeStyle.Save)
        }
        Spacer(Modifier.weight(1f))
        Text(price, color = textPrimary, fontSize = 23.sp, fontWeight = FontWeight.Black, fontFamily = turraFont)
        Text("$perMonth / мес", color = textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont)
    }
}

// Labelled counter with minus and plus buttons, kept between min and max.
@Composable
private fun DevicesStepper(
    value: Int,
    min: Int,
    max: Int,
    label: String,
    onChange: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .glass(RoundedCornerShape(22.dp))
            .padding(start = 14.dp, top = 12.dp, end = 10.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Устройства",
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = TurraFont,
            )
            if (label.isNotBlank()) {
                Text(
                    label,
                    color = TextMuted,
                    fontSize = 12.sp,
                    fontFamily = TurraFont,
                )
            }
        }
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0x0FFFFFFF))
                .border(1.dp, Border, RoundedCornerShape(16.dp))
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Minus is enabled only above min and plus only below max, so taps emit value ± 1 only
            // while the result stays within [min, max]. A value that starts outside that range is
            // not clamped here.
            StepperButton("−", enabled = value > min) { onChange(value - 1) }
            Text(
                value.toString(),
                modifier = Modifier.widthIn(min = 34.dp),
                color = TextPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = TurraFont,
                textAlign = TextAlign.Center,
            )
            StepperButton("+", enabled = value < max) { onChange(value + 1) }
        }
    }
}

@Composable
private fun StepperButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // copy(alpha) replaces the colour literal's own alpha, so the effective fill is 0.09 alpha
    // when enabled and 0.03 when disabled. A disabled clickable ignores taps, and the faint text
    // colour signals this.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(38.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x17FFFFFF).copy(alpha = if (enabled) 0.09f else 0.03f))
            .clickable(enabled = enabled, onClick = onClick),
    ) {
        Text(
            label,
            color = if (enabled) TextPrimary else TextFaint,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Selectable choice rows: a tariff period (with its per-month price) and a device option.
@Composable private fun PeriodChoiceRow(period: TariffPeriod, selected: Boolean, onClick: () -> Unit) { val shape = RoundedCornerShape(12.dp); Row(Modifier.fillMaxWidth().heightIn(min = 66.dp).clip(shape).background(if (selected) selectedFill else surface).border(1.dp, if (selected) accent else border, shape).clickable(onClick = onClick).padding(horizontal = 15.dp, vertical = 13.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { RadioDot(selected); Spacer(Modifier.width(12.dp)); Column(Modifier.weight(1f)) { Text(BotPricing.periodTitleRu(period.days), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont); Text("${GuestCheckoutRepository.formatRub(Math.round(period.priceKopeks.toDouble() / BotPricing.monthsFromDays(period.days)).toInt())} / мес", color = textMuted, fontSize = 11.sp, fontFamily = turraFont) }; Text(period.priceLabel ?: GuestCheckoutRepository.formatRub(period.priceKopeks), color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont) }; Spacer(Modifier.height(9.dp) ) }
/**
 * Radio row for a device option. When selected, it appends ' ✅' to the title and colours the price
 * accentLight. A null priceLabel leaves only the title. Unlike PeriodChoiceRow, it adds no spacing
 * after itself.
 */
@Composable private fun DeviceChoiceRow(title: String, priceLabel: String?, selected: Boolean, onClick: () -> Unit) { val shape = RoundedCornerShape(12.dp); Row(Modifier.fillMaxWidth().heightIn(min = 56.dp).clip(shape).background(if (selected) selectedFill else surface).border(1.dp, if (selected) accent else border, shape).clickable(onClick = onClick).padding(horizontal = 15.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { RadioDot(selected); Spacer(Modifier.width(12.dp)); Text(title + if (selected) " ✅" else "", Modifier.weight(1f), color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont); if (priceLabel != null) Text(priceLabel, color = if (selected) accentLight else textMuted, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont) } }

/**
 * An 18dp ring in the accent or muted colour. The selected state adds an 8dp accent dot centred
 * inside it.
 */
@Composable
private fun RadioDot(selected: Boolean) {
    Box(
        modifier = Modifier
            .size(18.dp)
            .border(1.dp, if (selected) accent else textMuted, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        if (selected) {
            Box(Modifier.size(8.dp).clip(CircleShape).background(accent))
        }
    }
}

/**
 * The parameters are label, caption, value, but the value is drawn large first with the caption
 * beneath it, all under the small label.
 */
@Composable
private fun OrderSummaryBar(label: String, caption: String, value: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surface)
            .border(1.dp, borderColor, RoundedCornerShape(16.dp))
            .padding(18.dp)
    ) {
        Text(label, color = textMuted, fontSize = 12.sp, fontFamily = turraFont)
        Spacer(Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Column(Modifier.weight(1f)) {
                Text(
                    value, color = textPrimary, fontSize = 27.sp,
                    fontWeight = FontWeight.Bold, fontFamily = turraFont
                )
                Text(caption, color = textMuted, fontSize = 12.sp, fontFamily = turraFont)
            }
        }
    }
}

// The payment step: the chosen plan summary, a waiting block while a payment is pending,
// or the list of payment choices.
@Composable
private fun PaymentStep(
    repo: GuestCheckoutRepository,
    paymentBusy: Boolean,
    paymentPending: Boolean,
) {
    // currentPlan() can be null. In that case the order card is skipped and the payment choices
    // below are built for 0 kopeks.
    val plan = repo.currentPlan()
    // paymentStatus becomes the waiting block's title, and paymentUrl feeds its 'Открыть оплату'
    // button.
    val status by repo.paymentStatus.collectAsStateWithLifecycle()
    val link by repo.paymentUrl.collectAsStateWithLifecycle()
    val context = LocalContext.current

    if (plan != null) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(surface)
                .border(1.dp, border, RoundedCornerShape(16.dp))
                .padding(16.dp),
        ) {
            Text("Ваш заказ", color = textMuted, fontSize = 12.sp, fontFamily = turraFont)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${plan.tariff.name} · ${GuestCheckoutRepository.periodLabelRu(plan.period)}\n" +
                        BotPricing.devicesLabel(plan.devices),
                    modifier = Modifier.weight(1f),
                    color = textPrimary,
                    fontSize = 14.sp,
                    fontFamily = turraFont,
                    lineHeight = 20.sp,
                )
                Text(
                    GuestCheckoutRepository.formatRub(plan.totalKopeks),
                    color = textPrimary,
                    fontSize = 23.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = turraFont,
                )
            }
        }
    }

    Spacer(Modifier.height(20.dp))

    // While a payment is pending, the waiting block replaces the choice list and the early return
    // ends the step. No new payment can be started from here until paymentWaiting turns false.
    if (paymentPending) {
        WaitingBlock(
            title = status,
            paymentUrl = link,
            onPaymentUrlClick = { url ->
                runCatching {
                    // Same guarded launch as the screen's automatic one: a failure to open the
                    // link is swallowed.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            },
            onCancel = { repo.cancelPayment() },
        )
        return
    }

    // A missing plan gives 0 kopeks. buildPaymentChoiceGroups then decides what is offered for
    // that amount.
    val totalKopeks = plan?.totalKopeks ?: 0
    val groups = repo.buildPaymentChoiceGroups(totalKopeks)
    // Counts enabled choices across all groups using only each choice's own enabled flag. The busy
    // flag is not counted, so the warning below reflects the amount and not a load in progress.
    val enabledCount = groups.sumOf { g -> g.choices.count { it.enabled } }

    Text("Способ оплаты", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont)
    Spacer(Modifier.height(14.dp))

    // There are two distinct empty states. No groups at all means payment is unavailable. Groups
    // whose choices are all disabled produce the amount warning under the list instead.
    if (groups.isEmpty()) {
        Text(
            "Оплата временно недоступна",
            color = textMuted,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            fontSize = 13.sp,
            fontFamily = turraFont,
        )
    } else {
        // Groups are flattened into one list of cards, and nothing is drawn per group. selected is
        // always false, so any highlight comes only from choice.highlighted.
        groups.forEach { group ->
            group.choices.forEach { choice ->
                PaymentChoiceCard(
                    choice = choice,
                    enabled = !paymentBusy && choice.enabled,
                    selected = false,
                    onClick = { repo.payChoice(choice) },
                )
                Spacer(Modifier.height(10.dp))
            }
        }
        if (enabledCount == 0) {
            Text(
                "Нет способов оплаты для этой суммы",
                color = warning,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                fontSize = 12.sp,
                fontFamily = turraFont,
            )
        }
    }
}

// Payment option card: its frame, icon, title, optional subtitle,
// optional disabled reason, and an arrow marker when enabled.
@Composable
private fun PaymentChoiceCard(
    choice: GuestCheckoutRepository.PaymentChoice,
    enabled: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Highlighting requires enabled, so a disabled card never looks selected. Disabled cards draw
    // the title and subtitle at 45% alpha, while the disabled reason keeps 90% warning alpha so it
    // stays readable.
    val highlighted = enabled && (choice.highlighted || selected)
    val alpha = if (enabled) 1f else 0.45f
    val shape = RoundedCornerShape(12.dp)
    val modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 74.dp)
        .clip(shape)
        .background(if (highlighted) selectedFill else surface)
        .border(1.dp, if (highlighted) accent else border, shape)
        .clickable(enabled = enabled, onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 14.dp)

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(11.dp))
                .background(surfaceAlt),
            contentAlignment = Alignment.Center,
        ) {
            Text(choice.icon, fontSize = 18.sp)
        }

        Spacer(Modifier.width(12.dp))

        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    choice.title,
                    color = textPrimary.copy(alpha = alpha),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = turraFont,
                )
            }
            if (choice.subtitle.isNotBlank()) {
                Spacer(Modifier.height(3.dp))
                Text(
                    choice.subtitle,
                    color = textMuted.copy(alpha = alpha),
                    fontSize = 11.sp,
                    fontFamily = turraFont,
                )
            }
            choice.disabledReason?.let { reason ->
                Spacer(Modifier.height(4.dp))
                Text(
                    reason,
                    color = warning.copy(alpha = 0.9f),
                    fontSize = 11.sp,
                    fontFamily = turraFont,
                )
            }
        }

        // The arrow appears only on cards that react to a tap.
        if (enabled) {
            Text("↗", color = textMuted, fontSize = 16.sp)
        }
    }
}

// Card with a spinner, a title, a hint, an optional button that opens the
// payment page, and a cancel link.
@Composable
private fun WaitingBlock(
    title: String,
    paymentUrl: String?,
    onPaymentUrlClick: (String) -> Unit,
    onCancel: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(surfaceAlt)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = accent)
        Spacer(Modifier.height(14.dp))
        Text(title, color = textPrimary, fontSize = 14.sp, fontFamily = turraFont,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(
            "Уже оплатили? Подписка подтянется сама.", color = textMuted, fontSize = 11.sp,
            fontFamily = turraFont, textAlign = TextAlign.Center,
        )
        // Only null hides the button. The screen's automatic opening also skips blank URLs, but a
        // blank, non-null URL still shows the button here.
        if (paymentUrl != null) {
            Spacer(Modifier.height(14.dp))
            SecondaryButton("Открыть оплату") { onPaymentUrlClick(paymentUrl) }
        }
        Spacer(Modifier.height(10.dp))
        // The cancel link is a clickable Text. Clipping before clickable keeps its ripple inside
        // the rounded 8dp shape, and the padding after it enlarges the tap area.
        Text(
            "Отменить оплату", color = danger, fontSize = 14.sp,
            fontWeight = FontWeight.Bold, fontFamily = turraFont,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable { onCancel() }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

// The "done" step of the guest checkout flow: the success mascot, the status line,
// the account email and saved password with a copy action, and the buttons
// that either finish or connect.
@Composable
private fun DoneStep(
    repository: GuestCheckoutRepository,
    loading: Boolean,
    onDone: () -> Unit,
) {
    // connected lives only in this composition. It starts as false each time the Done step enters
    // composition and flips only when connectNow() returns true.
    val connected = remember { mutableStateOf(false) }
    // email and password are read once through remember and are not observed. Changes in the
    // repository after the first composition do not appear here.
    val email = remember { repository.accountEmail() }
    val password = remember { repository.savedCabinetPassword() }
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Mascot(res = R.drawable.cat_success, size = 200.dp)
        Spacer(Modifier.height(4.dp))
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFF0D3A3A))
                .border(1.dp, Color(0xFF23544E), RoundedCornerShape(20.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                "Оплачено",
                color = success,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = turraFont,
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            if (connected.value) "VPN готов" else "Подписка активна",
            color = textPrimary,
            fontSize = 29.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = turraFont,
            textAlign = TextAlign.Center,
        )
        // The cabinet card needs a non-blank email, and the password section inside it also needs
        // a non-blank password. An email with no saved password therefore shows only the address.
        if (email.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(surfaceAlt)
                    .padding(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Кабинет", color = textMuted, fontSize = 11.sp, fontFamily = turraFont)
                Spacer(Modifier.height(6.dp))
                Text(email, color = textPrimary, fontSize = 13.sp, fontFamily = turraFont)
                if (!password.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Пароль: $password",
                        color = accentLight,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = turraFont,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Сохраните — второй раз не покажем",
                        color = textMuted,
                        fontSize = 11.sp,
                        fontFamily = turraFont,
                    )
                    Spacer(Modifier.height(8.dp))
                    SecondaryButton(
                        text = "Скопировать пароль",
                        onClick = {
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("password", password)
                            // Marks the clip as sensitive so the clipboard preview hides the password.
                            clip.description.extras = PersistableBundle().apply {
                                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                            }
                            cm.setPrimaryClip(clip)
                        },
                    )
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        // Before connecting, 'Подключиться' calls connectNow(), and only a true result swaps in
        // the 'На главную' button. A false result leaves both buttons unchanged. 'Позже' and 'На
        // главную' both call onDone, and every button is disabled while loading.
        if (connected.value) {
            PrimaryButton("На главную", enabled = !loading, onClick = onDone)
        } else {
            PrimaryButton(
                "Подключиться",
                onClick = { if (repository.connectNow()) connected.value = true },
                enabled = !loading,
            )
            Spacer(Modifier.height(10.dp))
            SecondaryButton("Позже", onClick = onDone, enabled = !loading)
        }
    }
}

// Small state readers, a state writer, and the content wrappers that re-invoke the screen's composables.
private fun readDoneFlag(state: MutableState<Boolean>): Boolean {
    // Returns the flag's current value. Read inside a composition, it makes that composition
    // recompose when the flag changes.
    return state.value
}

private fun writeDoneFlag(state: MutableState<Boolean>, value: Boolean) {
    // Writes through MutableState, so any composition that read this flag recomposes.
    state.value = value
}

// Activates the purchase in the app and marks the done step as activated once it completes.
private fun onActivateInApp(repository: GuestCheckoutRepository, state: MutableState<Boolean>) {
    // The flag changes only if the repository invokes the callback. If activation never calls
    // back, the flag keeps its old value.
    repository.activateInApp { writeDoneFlag(state, true) }
}

private fun readStep(state: State<GuestCheckoutStep>): GuestCheckoutStep {
    // Each reader here returns its State's value at the moment of the call and keeps no copy, so
    // two calls can return different values if the state changes in between.
    return state.value
}

private fun readPhase(state: State<GuestPlanPhase>): GuestPlanPhase {
    return state.value
}

private fun readBooleanState(state: State<Boolean>): Boolean {
    return state.value
}

private fun readAlert(state: State<CheckoutAlert>): CheckoutAlert {
    // Takes a non-null CheckoutAlert state, unlike the screen, where the collected alert can be
    // null and is shown only through alert?.let.
    return state.value
}

private fun readBooleanStateSecond(state: State<Boolean>): Boolean {
    return state.value
}

private fun readString(state: State<String>): String {
    return state.value
}

private fun readTariffs(state: State<List<CabinetTariff>>): List<CabinetTariff> {
    return state.value
}

private fun readPlanTariffs(state: State<List<CabinetTariff>>): List<CabinetTariff> {
    return state.value
}

private fun readNullableInt(state: State<Int?>): Int? {
    return state.value
}

private fun readInt(state: State<Int>): Int {
    return state.value
}

private fun readNullableIntSecond(state: State<Int?>): Int? {
    return state.value
}

private fun readStringState(state: State<String>): String {
    return state.value
}

private fun readStringStateSecond(state: State<String>): String {
    return state.value
}

@Composable
private fun alertBannerContent(alert: CheckoutAlert) {
    // Passes the alert straight through, so the colour choice by type is the same as
    // AlertBanner's.
    AlertBanner(alert)
}

@Composable
private fun checkoutHeaderContent(title: String, onBack: () -> Unit, subtitle: String, onClose: () -> Unit) {
    // subtitle becomes CheckoutHeader's closeLabel, which means it is used as the close icon's
    // content description. onClose is non-null here, so the close button is always enabled.
    CheckoutHeader(title, onBack, subtitle, onClose)
}

@Composable
private fun deviceChoiceRowContent(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    // subtitle is passed as priceLabel. Because it is non-null, it is always drawn on the right of
    // the row.
    DeviceChoiceRow(title, subtitle, selected, onClick)
}

@Composable
private fun devicesStepperContent(value: Int, min: Int, max: Int, label: String, onChange: (Int) -> Unit) {
    // Arguments pass through in the same order, so the stepper keeps its [min, max] enable rules
    // unchanged.
    DevicesStepper(value, min, max, label, onChange)
}

@Composable
private fun doneStepContent(repository: GuestCheckoutRepository, loading: Boolean, onFinish: () -> Unit) {
    // onFinish becomes DoneStep's onDone, which runs from both 'Позже' and 'На главную'.
    DoneStep(repository, loading, onFinish)
}

@Composable
private fun guestCheckoutScreenContent(repository: GuestCheckoutRepository, onClose: () -> Unit, onFinished: () -> Unit, embedded: Boolean) {
    // embedded is passed as fullScreen, so true drops the status-bar padding while keeping the
    // navigation-bar inset.
    GuestCheckoutScreen(repository, onClose, onFinished, embedded)
}

@Composable
private fun orderSummaryBarContent(title: String, details: String, price: String) {
    // title, details and price map to label, caption and value, so price is the large figure and
    // details the line under it.
    OrderSummaryBar(title, details, price)
}

@Composable
private fun paymentChoiceCardContent(choice: GuestCheckoutRepository.PaymentChoice, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Takes selected before enabled and swaps them back into PaymentChoiceCard's order. selected
    // highlights a card only when it is also enabled.
    PaymentChoiceCard(choice, enabled, selected, onClick)
}

@Composable
private fun paymentStepContent(repository: GuestCheckoutRepository, loading: Boolean, busy: Boolean) {
    PaymentStep(repository, loading, busy)
}

@Composable
private fun periodCardContent(title: String, price: String, subtitle: String, discount: Int?, selected: Boolean, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    PeriodCard(title, price, subtitle, discount, enabled, selected, modifier, onClick)
}

@Composable
private fun periodChoiceRowContent(period: TariffPeriod, selected: Boolean, onClick: () -> Unit) {
    // Forwards unchanged. The row adds its own 9dp gap after itself, so stacked calls need no
    // extra spacer.
    PeriodChoiceRow(period, selected, onClick)
}

@Composable
private fun planStepContent(repository: GuestCheckoutRepository, loading: Boolean, phase: GuestPlanPhase) {
    // Forwards to PlanStep unchanged. loading becomes busy, which disables the pay button.
    PlanStep(repository, loading, phase)
}

@Composable
private fun planStepAltContent(repository: GuestCheckoutRepository, loading: Boolean, phase: GuestPlanPhase) {
    // Makes the same call as planStepContent, so both draw an identical plan step.
    PlanStep(repository, loading, phase)
}

@Composable
private fun radioDotContent(selected: Boolean) {
    // Forwards the selection flag. The inner dot appears only when it is true.
    RadioDot(selected)
}

@Composable
private fun stepIndicatorContent(step: GuestCheckoutStep) {
    // The indicator appends its own 8dp spacer after the row, so the caller gets that gap too.
    StepIndicator(step)
}

@Composable
private fun stepperButtonContent(label: String, enabled: Boolean, onClick: () -> Unit) {
    // Forwards unchanged. A disabled button ignores taps and uses faint text.
    StepperButton(label, enabled, onClick)
}

@Composable
private fun waitingBlockContent(title: String, message: String, onOpenLink: (String) -> Unit, onCancel: () -> Unit) {
    WaitingBlock(title, message, onOpenLink, onCancel)
}
