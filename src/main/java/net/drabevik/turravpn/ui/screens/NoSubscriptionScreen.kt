/*
 * Shows the screen for an inactive subscription, with in-app guest checkout, purchase links in a
 * browser or Telegram, a retry of the saved-subscription restore, and a switch to activation. Two
 * pieces of local Compose state drive it. showPay replaces the whole screen with the checkout
 * flow. checking locks the retry button while a restore is running.
 */
package net.drabevik.turravpn.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.drabevik.turravpn.R
import net.drabevik.turravpn.TurraVpnApp
import net.drabevik.turravpn.state.AppFlow
import net.drabevik.turravpn.state.AppRepository
import net.drabevik.turravpn.ui.components.Mascot
import net.drabevik.turravpn.ui.components.PrimaryButton
import net.drabevik.turravpn.ui.components.SecondaryButton
import net.drabevik.turravpn.ui.theme.bgGradient
import net.drabevik.turravpn.ui.theme.textPrimary

/** Гейт: подписка не активна — предложить продлить или открыть гостевой checkout. */
@Composable
fun NoSubscriptionScreen(repo: AppRepository) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val app = TurraVpnApp.instance
    // While true, only GuestCheckoutScreen is drawn. Both of its callbacks set this back to false,
    // so leaving checkout either way brings back this screen.
    var showPay by remember { mutableStateOf(false) }
    var checking by remember { mutableStateOf(false) }

    if (showPay) {
        GuestCheckoutScreen(
            app.guestCheckout,
            { showPay = false },
            { showPay = false },
        )
        // Returning early skips the Column below, so the gate is never drawn underneath the
        // checkout.
        return
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(bgGradient)
            .padding(28.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Mascot(R.drawable.cat_expired, 210.dp)
        Spacer(Modifier.height(8.dp))
        Text("Подписка закончилась", color = textPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(28.dp))

        PrimaryButton(text = "Продлить", onClick = { showPay = true })
        Spacer(Modifier.height(10.dp))

        SecondaryButton(
            text = "На сайте",
            onClick = { openUrl(ctx, "https://buy.shop.example/#buy") },
        )
        Spacer(Modifier.height(10.dp))

        SecondaryButton(
            text = "В Telegram-боте",
            onClick = { openUrl(ctx, "https://t.me/example_vpn_bot") },
        )
        Spacer(Modifier.height(10.dp))

        // Повторно восстанавливаем сохранённую подписку; ошибки игнорируются.
        SecondaryButton(
            text = if (checking) "Проверяем…" else "Проверить снова",
            enabled = !checking,
            onClick = {
                checking = true
                scope.launch {
                    // NonCancellable lets the restore finish even if the composition's scope is
                    // cancelled. runCatching swallows any failure, so the next line still runs and
                    // re-enables the button.
                    runCatching { withContext(NonCancellable) { repo.restoreSavedSubscription() } }
                    checking = false
                }
            },
        )
        Spacer(Modifier.height(10.dp))
        // This only changes the repository's flow to Activation, and the screen change follows
        // from that state.
        SecondaryButton(text = "Другая подписка", onClick = { repo.setFlow(AppFlow.Activation) })
    }
}

/**
 * Failures such as having no app to handle the URL are swallowed, so a tap may do nothing but
 * never crashes the screen.
 */
private fun openUrl(ctx: Context, url: String) {
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
