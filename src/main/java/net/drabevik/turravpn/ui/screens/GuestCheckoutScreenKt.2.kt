package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.drabevik.turravpn.core.cabinet.BotPricing
import net.drabevik.turravpn.core.cabinet.CabinetTariff
import net.drabevik.turravpn.core.cabinet.GuestPlanPhase
import net.drabevik.turravpn.core.cabinet.TariffPeriod
import net.drabevik.turravpn.state.GuestCheckoutRepository
import net.drabevik.turravpn.ui.components.PrimaryButton
import net.drabevik.turravpn.ui.components.glass
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.textFaint
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.theme.turraFont

// Plan selection step of the guest checkout: tariffs, periods and device count.
@Composable
private fun PlanStep(
    repository: GuestCheckoutRepository,
    busy: Boolean,
    phase: GuestPlanPhase,
) {
    val tariffs by repository.tariffs.collectAsStateWithLifecycle()
    val selectedTariffId by repository.selectedTariffId.collectAsStateWithLifecycle()
    val selectedPeriodDays by repository.selectedPeriodDays.collectAsStateWithLifecycle()
    val selectedDevices by repository.selectedDevices.collectAsStateWithLifecycle()
    // Falls back to the first tariff when nothing is selected yet, so tariff is null only when the
    // list is empty.
    val tariff = repository.selectedTariff() ?: tariffs.firstOrNull()

    // The grid appears only when there is a real choice. A single tariff is shown as a heading
    // instead.
    if (tariffs.size > 1) {
        tariffs.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { planOption ->
                    val highlighted = selectedTariffId == planOption.id
                    val shape = androidx.compose.foundation.shape.RoundedCornerShape(20.dp)
                    // The "from" price uses the longest period's base priceKopeks and ignores the
                    // device count. For example, 120000 kopeks over a period that monthsFromDays
                    // turns into 12 gives 10000 per month.
                    val bestPeriod = planOption.periods.maxByOrNull { it.days }
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 68.dp)
                            .glass(shape, active = highlighted)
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
                            val perMonth = Math.round(
                                bestPeriod.priceKopeks.toDouble() / BotPricing.monthsFromDays(bestPeriod.days)
                            ).toInt()
                            Text("от ${GuestCheckoutRepository.formatRub(perMonth)} / мес", color = textMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont)
                        }
                    }
                }
                // Fills the empty half of an odd last row, so a lone card keeps half width instead
                // of stretching.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
        }
    } else if (tariff != null) {
        Text(tariff.name, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, fontFamily = turraFont)
        Spacer(Modifier.height(6.dp))
    }
    // With no tariffs at all, only the empty grid or heading above is drawn and nothing else.
    if (tariff == null) return

    // Сроки — по два в ряд: выгода считается от цены минимального срока.
    Spacer(Modifier.height(8.dp))
    val periods = tariff.periods.sortedBy { it.days }
    // The shortest period's monthly price, at the current device count, is the baseline for
    // savings. It is null when the tariff has no periods.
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
                // Skips a zero baseline to avoid dividing by it. For example, a baseline of 300
                // and a monthly price of 250 gives round((1 - 250/300) * 100) = 17.
                val saving = baseMonthly
                    ?.takeIf { it > 0.0 }
                    ?.let { base -> Math.round((1 - monthly / base) * 100).toInt() }
                // Only positive savings become a badge, so the shortest period and any
                // pricier-per-month period show none.
                PeriodCard(
                    title = BotPricing.periodTitleRu(period.days),
                    price = GuestCheckoutRepository.formatRub(total),
                    perMonth = GuestCheckoutRepository.formatRub(Math.round(monthly).toInt()),
                    discountPercent = saving?.takeIf { it > 0 },
                    highlighted = period.days in 170..190,
                    selected = selectedPeriodDays == period.days,
                    modifier = Modifier.weight(1f),
                    onClick = { repository.selectPeriod(period) },
                )
            }
            // Same half-width filler as in the tariff grid.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
    }

    // Устройства: сколько включено, сколько максимум, что стоит каждое доп.
    val included = tariff.deviceLimit.coerceAtLeast(1)
    val maxDevices = BotPricing.maxDevices(tariff)
    val chosen = repository.selectedPeriod()
    // Price of one device beyond the included count for the selected period, as the difference of
    // two totals. It is null until a period is chosen.
    val extraPrice = chosen?.let { period ->
        BotPricing.priceForTariff(tariff, period, included + 1) -
            BotPricing.priceForTariff(tariff, period, included)
    }
    // The stepper is hidden when the tariff cannot go past its included devices.
    if (maxDevices > included) {
        Spacer(Modifier.height(2.dp))
        // An empty label is used when no period is chosen or the extra device adds nothing.
        val extraLine = if (extraPrice != null && extraPrice > 0) {
            "+${GuestCheckoutRepository.formatRub(extraPrice)} за каждое"
        } else ""
        DevicesStepper(
            selected = selectedDevices,
            included = included,
            maxDevices = maxDevices,
            extraLabel = extraLine,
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
        val lines = listOf(
            GuestCheckoutRepository.trafficLabel(tariff),
            "Все локации",
            "До $maxDevices устройств",
            "Обход РФ",
        )
        // The four feature lines form two rows of two equal-width cells.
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

    // A null plan disables the button and changes its text to a prompt. A busy state also disables
    // it, so payment cannot start twice.
    val plan = repository.currentPlan()
    Spacer(Modifier.height(18.dp))
    PrimaryButton(
        text = if (plan != null) "Оплатить ${GuestCheckoutRepository.formatRub(plan.totalKopeks)}" else "Выберите срок",
        enabled = !busy && plan != null,
        onClick = { repository.goToPayment() },
    )
    if (plan != null) {
        Spacer(Modifier.height(10.dp))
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
