package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.drabevik.turravpn.TurraVpnApp
import net.drabevik.turravpn.core.cabinet.ConnectedDeviceInfo
import net.drabevik.turravpn.state.AppRepository
import net.drabevik.turravpn.state.PaymentMethodComparator
import net.drabevik.turravpn.state.PaymentMethodThenByComparator
import net.drabevik.turravpn.state.SubscriptionManageRepository.Companion.formatRub
import net.drabevik.turravpn.ui.components.PrimaryButton
import net.drabevik.turravpn.ui.components.SecondaryButton
import net.drabevik.turravpn.ui.components.glass
import net.drabevik.turravpn.ui.theme.SurfaceSolid
import net.drabevik.turravpn.ui.theme.accentLight
import net.drabevik.turravpn.ui.theme.danger
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.theme.turraFont
import net.drabevik.turravpn.ui.theme.warning
import net.drabevik.turravpn.ui.util.SafeLinks
import net.drabevik.turravpn.ui.util.tvClickable

/**
 * Subscription management in the cabinet, signed in by the subscription link: balance, traffic
 * and devices, buying traffic and device slots, top-ups, a lower device limit, unbinding.
 */
@Composable
fun SubscriptionScreen(repo: AppRepository) {
    val app = TurraVpnApp.instance
    val manage = app.subscriptionManage
    val ctx = LocalContext.current
    val details by manage.details.collectAsStateWithLifecycle()
    val balance by manage.balanceKopeks.collectAsStateWithLifecycle()
    val packages by manage.trafficPackages.collectAsStateWithLifecycle()
    val devices by manage.devices.collectAsStateWithLifecycle()
    val loading by manage.loading.collectAsStateWithLifecycle()
    val authenticated by manage.authenticated.collectAsStateWithLifecycle()
    val message by manage.message.collectAsStateWithLifecycle()
    val paymentUrl by manage.paymentUrl.collectAsStateWithLifecycle()
    val waiting by manage.paymentWaiting.collectAsStateWithLifecycle()
    val waitingText by manage.paymentStatusText.collectAsStateWithLifecycle()
    val devicePrice by manage.devicePricePreviewKopeks.collectAsStateWithLifecycle()
    val methods by manage.topUpMethods.collectAsStateWithLifecycle()
    var method by remember { mutableStateOf<String?>(null) }
    val topUpRub = remember { mutableIntStateOf(300) }
    var newLimit by remember { mutableStateOf<Int?>(null) }
    var unbind by remember { mutableStateOf<ConnectedDeviceInfo?>(null) }

    LaunchedEffect(Unit) {
        manage.refresh()
        manage.loadTopUpMethods()
        manage.loadDevicePricePreview()
    }
    // A new payment page opens in the browser once; «Открыть оплату» asks for it again.
    LaunchedEffect(paymentUrl) {
        paymentUrl?.let { SafeLinks.open(ctx, it); manage.clearPaymentUrl() }
    }

    unbind?.let { device ->
        val label = device.name ?: device.hwid.take(8)
        AlertDialog(
            onDismissRequest = { unbind = null },
            confirmButton = {
                TextButton(onClick = { unbind = null; manage.kickDevice(device.hwid) }) { Text("Отвязать", color = danger) }
            },
            dismissButton = { TextButton(onClick = { unbind = null }) { Text("Отмена") } },
            title = { Text("Устройство", color = textPrimary) },
            text = { DeviceUnbindLabel(device, app.hwid.getHwid(), label) },
            containerColor = SurfaceSolid,
        )
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Подписка", color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, fontFamily = turraFont, modifier = Modifier.weight(1f))
            if (loading) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.padding(4.dp))
        }
        message?.let {
            Text(
                it, color = warning, fontSize = 14.sp, fontFamily = turraFont,
                modifier = Modifier.fillMaxWidth().glass(RoundedCornerShape(16.dp)).tvClickable(shape = RoundedCornerShape(16.dp)) { manage.dismissMessage() }.padding(12.dp),
            )
        }
        if (waiting) {
            Card {
                Text(waitingText ?: "Ожидаем оплату…", color = textPrimary, fontSize = 14.sp, fontFamily = turraFont)
                Spacer(Modifier.height(10.dp))
                SecondaryButton("Открыть оплату", onClick = { manage.reopenPayment() })
                Spacer(Modifier.height(8.dp))
                SecondaryButton("Отменить ожидание", onClick = { manage.cancelPaymentWait() })
            }
        }
        if (!authenticated && !loading) {
            SecondaryButton("Войти снова", onClick = { manage.refresh() })
            return@Column
        }
        val info = details ?: return@Column

        Card {
            Caption("Баланс")
            Value(formatRub(balance))
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Step("−") { topUpRub.intValue = (topUpRub.intValue - 100).coerceAtLeast(100) }
                Row(Modifier.weight(1f).tvClickable(enabled = !loading, shape = RoundedCornerShape(12.dp)) { manage.topUpBalance(topUpRub.intValue * 100, method) }.padding(10.dp), horizontalArrangement = Arrangement.Center) {
                    TopUpAmountLabel(topUpRub)
                }
                Step("+") { topUpRub.intValue += 100 }
            }
            // Without a choice the repository takes the first method that accepts the amount.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                methods.sortedWith(PaymentMethodThenByComparator(PaymentMethodComparator())).forEach { m ->
                    Text(
                        m.displayName, color = if (m.id == method) accentLight else textMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.tvClickable(shape = RoundedCornerShape(8.dp)) { method = m.id.takeIf { it != method } }.padding(6.dp),
                    )
                }
            }
        }

        Card {
            Caption(info.tariffName ?: "Тариф")
            Value(if (info.trafficLimitGb in 1 until 99_999) "%.1f из %d ГБ".format(info.trafficUsedGb, info.trafficLimitGb) else "Безлимит")
            Text("Осталось дней: ${info.daysLeft}", color = textMuted, fontSize = 13.sp, fontFamily = turraFont)
            packages.forEach { p ->
                Spacer(Modifier.height(8.dp))
                SecondaryButton("+${p.gb} ГБ · ${formatRub(p.priceKopeks)}", enabled = !loading, onClick = { manage.purchaseTraffic(p.gb) })
            }
        }

        Card {
            Caption("Устройства")
            Value("${devices.size} из ${info.deviceLimit}")
            devices.forEach { d ->
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(d.name ?: d.hwid.take(8), color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = turraFont)
                        d.platform?.let { Text(it, color = textMuted, fontSize = 12.sp, fontFamily = turraFont) }
                    }
                    Text("Отвязать", color = danger, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.tvClickable(shape = RoundedCornerShape(8.dp)) { unbind = d }.padding(8.dp))
                }
            }
            Spacer(Modifier.height(10.dp))
            val limit = newLimit ?: info.deviceLimit
            Row(verticalAlignment = Alignment.CenterVertically) {
                Step("−") { newLimit = (limit - 1).coerceAtLeast(maxOf(1, devices.size)) }
                Text("Лимит: $limit", color = textPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f).padding(horizontal = 10.dp))
                Row(Modifier.tvClickable(enabled = limit < info.deviceLimit, shape = RoundedCornerShape(8.dp)) { manage.reduceDevices(limit); newLimit = null }.padding(8.dp)) {
                    SaveLimitLabel(limit < info.deviceLimit)
                }
            }
            Spacer(Modifier.height(8.dp))
            PrimaryButton(
                "Докупить устройство" + (devicePrice?.let { " · ${formatRub(it)}" } ?: ""),
                enabled = !loading,
                onClick = { manage.purchaseDevices(1) },
            )
        }
    }
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().glass(RoundedCornerShape(22.dp)).padding(16.dp)) { content() }
}

@Composable
private fun Caption(text: String) = Text(text, color = textMuted, fontSize = 12.sp, fontFamily = turraFont)

@Composable
private fun Value(text: String) =
    Text(text, color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, fontFamily = turraFont)

@Composable
private fun Step(label: String, onClick: () -> Unit) {
    Text(
        label, color = accentLight, fontSize = 22.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.tvClickable(shape = RoundedCornerShape(10.dp), onClick = onClick).padding(horizontal = 14.dp, vertical = 4.dp),
    )
}
