package net.drabevik.turravpn.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.drabevik.turravpn.core.cabinet.BotPricing
import net.drabevik.turravpn.state.GuestCheckoutRepository
import net.drabevik.turravpn.ui.theme.border
import net.drabevik.turravpn.ui.theme.surface
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.theme.turraFont
import net.drabevik.turravpn.ui.theme.warning

// The payment step: the chosen plan summary, a waiting block while a payment is pending,
// or the list of payment choices.
// Declared elsewhere in this file:
// @Composable private fun PaymentChoiceCard(choice: GuestCheckoutRepository.PaymentChoice, selectable: Boolean, selected: Boolean, onSelect: () -> Unit)
// @Composable private fun WaitingBlock(status: String, link: String, onOpenLink: (String) -> Unit, onCancel: () -> Unit)
@Composable
private fun PaymentStep(
    repo: GuestCheckoutRepository,
    paymentBusy: Boolean,
    paymentPending: Boolean,
) {
    val plan = repo.currentPlan()
    // These states are collected only while the lifecycle is at least started, and each new value
    // recomposes this step.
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
                // The total is held in kopeks; formatRub turns it into the shown rouble amount.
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

    if (paymentPending) {
        WaitingBlock(
            status = status,
            link = link,
            onOpenLink = { url ->
                runCatching {
                    // startActivity throws if no app can open the link. runCatching drops that
                    // failure, so the tap does nothing instead of crashing.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            },
            onCancel = { repo.cancelPayment() },
        )
        // Returning here hides the payment choices while a payment is pending, so a second payment
        // cannot be started until it is cancelled or finishes. The summary and spacer above are
        // still drawn.
        return
    }

    // With no plan, the choices are built for a total of zero kopeks.
    val totalKopeks = plan?.totalKopeks ?: 0
    val groups = repo.buildPaymentChoiceGroups(totalKopeks)
    val enabledCount = groups.sumOf { g -> g.choices.count { it.enabled } }

    Text("Способ оплаты", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont)
    Spacer(Modifier.height(14.dp))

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
        groups.forEach { group ->
            group.choices.forEach { choice ->
                PaymentChoiceCard(
                    choice = choice,
                    selectable = !paymentBusy && choice.enabled,
                    selected = false,
                    onSelect = { repo.payChoice(choice) },
                )
                Spacer(Modifier.height(10.dp))
            }
        }
        // Groups can exist with every choice disabled for this total. This warning covers that
        // case, apart from the empty-groups message.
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
