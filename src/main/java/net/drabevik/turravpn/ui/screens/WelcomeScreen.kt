/*
 * Draws the entry screen, which offers to resume a saved subscription, go to activation or start a
 * purchase, with a different layout on TV and non-TV devices. Two remembered flags drive it. While
 * showGuestCheckout is set, the checkout composable replaces the whole screen; otherwise the
 * welcome column is drawn. canRestore is recomputed on every recomposition and decides which
 * button is primary and which one holds the focus requester. On TV, a launched effect keeps trying
 * to focus that button for a short while after rendering.
 */
package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.drabevik.turravpn.R
import net.drabevik.turravpn.TurraVpnApp
import net.drabevik.turravpn.state.AppFlow
import net.drabevik.turravpn.state.AppRepository
import net.drabevik.turravpn.ui.components.Mascot
import net.drabevik.turravpn.ui.components.PrimaryButton
import net.drabevik.turravpn.ui.components.SecondaryButton
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.accentIce
import net.drabevik.turravpn.ui.theme.bgGradient
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.turraFont
import net.drabevik.turravpn.ui.util.SafeLinks
import net.drabevik.turravpn.ui.util.isTelevision

@Composable
fun WelcomeScreen(repo: AppRepository) {
    val guestCheckout = TurraVpnApp.instance.guestCheckout
    val scope = rememberCoroutineScope()
    var showGuestCheckout by remember { mutableStateOf(false) }
    var restoringSaved by remember { mutableStateOf(false) }
    // This is true when the repository has a saved subscription or the checkout holds a
    // recoverable purchase token. It is not remembered, so it is read again on each recomposition.
    val canRestore = repo.hasSavedSubscription() || guestCheckout.hasRecoverablePurchaseToken()
    val focus = remember { FocusRequester() }

    // Гостевая покупка внутри приложения.
    if (showGuestCheckout) {
        GuestCheckoutScreen(
            checkout = guestCheckout,
            onClose = { showGuestCheckout = false },
            onActivated = { showGuestCheckout = false },
        )
        // The early return means the focus effect and the column are not composed while checkout
        // is shown. When the flag clears, they enter composition again from scratch.
        return
    }

    val context = LocalContext.current
    val tv = isTelevision()

    // ТВ: фокус на основную кнопку после рендера, с несколькими повторами.
    LaunchedEffect(tv, canRestore) {
        if (!tv) return@LaunchedEffect
        repeat(6) {
            delay(50L * (it + 1))
            if (runCatching { focus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgGradient)
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Mascot(
            res = R.drawable.cat_welcome,
            size = if (tv) 170.dp else if (canRestore) 180.dp else 220.dp,
        )
        Spacer(Modifier.height(8.dp))
        val brandTitle = TextStyle(
            brush = Brush.horizontalGradient(listOf(Color.White, accentIce, accent)),
            fontSize = 36.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = turraFont,
        )
        Text("TurraProxy", style = brandTitle)
        Spacer(Modifier.height(10.dp))
        Text(
            "Быстрый и приватный VPN",
            color = textMuted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(32.dp))
        // При наличии сохранённой подписки — восстановление основным действием.
        if (canRestore) {
            // The focus requester is attached here only when canRestore is true. The primary
            // button below takes it otherwise, so exactly one button ever holds it.
            PrimaryButton(
                text = if (restoringSaved) "Загружаем…" else "Продолжить",
                modifier = Modifier.focusRequester(focus),
                enabled = !restoringSaved,
                onClick = {
                    restoringSaved = true
                    scope.launch {
                        // NonCancellable lets the restore finish even if this screen leaves
                        // composition and its scope is cancelled midway. Meanwhile restoringSaved
                        // disables the button and shows the loading text.
                        withContext(NonCancellable) { repo.restoreSavedSubscription() }
                        restoringSaved = false
                    }
                },
            )
            Spacer(Modifier.height(12.dp))
        }
        // Без сохранённой подписки (или на ТВ) вход — основная кнопка, иначе — вторичная.
        if (canRestore && !tv) {
            SecondaryButton(text = "Другая подписка", onClick = { repo.setFlow(AppFlow.Activation) })
        } else {
            PrimaryButton(
                // На ТВ основной вход — по QR.
                text = if (tv) "Войти по QR" else "У меня есть подписка",
                // При сохранённой подписке primary не получает focus (фокус — на «Продолжить» выше).
                modifier = if (canRestore) Modifier else Modifier.focusRequester(focus),
                onClick = { repo.setFlow(AppFlow.Activation) },
            )
        }
        // Покупные действия — только не на ТВ.
        if (!tv) {
            Spacer(Modifier.height(12.dp))
            SecondaryButton(text = "Купить", onClick = { showGuestCheckout = true })
            Spacer(Modifier.height(8.dp))
            SecondaryButton(
                text = "Купить на сайте",
                onClick = { SafeLinks.open(context, "https://buy.vendor.example/#buy") },
            )
        }
    }
}
