package net.drabevik.turravpn.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import net.drabevik.turravpn.TurravpnApp
import net.drabevik.turravpn.core.cabinet.GuestCheckoutStep
import net.drabevik.turravpn.state.GuestCheckoutRepository
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.bg
import net.drabevik.turravpn.ui.theme.border
import net.drabevik.turravpn.ui.theme.onPrimary
import net.drabevik.turravpn.ui.theme.success
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.theme.turraFont

/**
 * Guest checkout flow (plan → payment → done).
 *
 * The payment flow is driven by [GuestCheckoutRepository]; this composable owns the
 * lifecycle (resume → refresh status), the system-browser hand-off, and the
 * step → content mapping.
 */
@Composable
fun GuestCheckoutScreen(onBack: () -> Unit, modifier: Modifier = Modifier) {
    val app = LocalContext.current.applicationContext as TurravpnApp
    val repository = remember { app.guestCheckoutRepository }
    // Collection pauses while the screen is below STARTED, so state seen on resume can be stale
    // until the refresh below lands.
    val state by repository.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Re-check status when the user returns while a payment is in progress.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on owner and repository so a new owner re-registers, and removal on dispose keeps a
    // single observer.
    DisposableEffect(lifecycleOwner, repository) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && state.isProcessing) {
                // Reading state inside the callback gets the value at resume time, so a refresh
                // runs only when a charge is still pending after returning from the browser.
                repository.refreshPaymentStatus()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    fun openInvoice(url: String) {
        runCatching {
            // NEW_TASK lets the start succeed from a non-Activity context; runCatching swallows a
            // failed start, such as no app handling the URL, so nothing opens and no error is
            // shown.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    fun handleBack() {
        // Done and any other step leave the flow through onBack.
        when (state.step) {
            GuestCheckoutStep.Plan -> onBack()
            GuestCheckoutStep.Payment -> // Abort the in-flight charge so polling stops; otherwise back to plans.
                if (state.isProcessing) repository.cancelPayment() else repository.goToPlans()
            else -> onBack()
        }
    }

    // Cancel any in-flight order before going back.
    fun cancelAndBack() {
        // Cancel runs before onBack, so the order stops before this screen leaves composition.
        if (state.step == GuestCheckoutStep.Payment && state.isProcessing) repository.cancelPayment()
        onBack()
    }

    Box(modifier = modifier.fillMaxSize().background(bg).statusBarsPadding()) {
        if (state.step == GuestCheckoutStep.Done) {
            // Done replaces the whole column, so the step indicator and message row are not shown
            // on the success screen.
            GuestSuccessScreen(deviceName = state.deviceName, onFinish = repository::refreshPaymentStatus)
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                if (state.step == GuestCheckoutStep.Plan) {
                    // Header with back navigation on the plan screen only.
                    TopBarRow(isDemo = false, onEnterDemo = onBack, title = "ПОДКЛЮЧИТЬСЯ", onBack = ::handleBack)
                }
                StepIndicator(state.step)
                GuestMessageRow(state)
                Box(modifier = Modifier.fillMaxSize()) {
                    // The fade in and fade out both run for 200 ms at the same time, so the two
                    // steps crossfade.
                    AnimatedContent(
                        targetState = state.step,
                        transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(200)) },
                        label = "guest-checkout-step",
                        modifier = Modifier.fillMaxSize(),
                    ) { step ->
                        when (step) {
                            // Coroutines launched in scope are cancelled when this screen leaves
                            // composition, including an unfinished startCheckout.
                            GuestCheckoutStep.Plan -> GuestPlanScreen(
                                isProcessing = state.isProcessing,
                                onSelectPlan = { plan ->
                                    scope.launch { repository.startCheckout(plan) }
                                },
                                onContinue = {
                                    val plan = state.plan
                                    if (plan != null) {
                                        scope.launch { repository.startCheckout(plan) }
                                    }
                                },
                                bottomPadding = 0.dp,
                            )
                            // Done is drawn by the outer branch, so the empty arm below never
                            // shows content.
                            GuestCheckoutStep.Payment -> GuestPaymentScreen(
                                state = state,
                                onOpenInvoice = ::openInvoice,
                                onCancel = ::cancelAndBack,
                                isDemo = false,
                            )
                            else -> {}
                        }
                    }
                    // Drawn after AnimatedContent in the same Box, so the 60% scrim covers the
                    // plan content while a checkout starts.
                    if (state.isProcessing && state.step == GuestCheckoutStep.Plan) LoadingOverlay()
                }
            }
        }
    }
}

@Composable
private fun LoadingOverlay(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxSize().background(bg.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = accent, strokeWidth = 3.dp)
    }
}

/** "Тариф" · "Оплата" · "Готово" — 3 round steps, active=accent fill, done=✓. */
@Composable
private fun StepIndicator(step: GuestCheckoutStep) {
    val labels = listOf("Тариф", "Оплата", "Готово")
    // Exhaustive over the steps; a new step needs a label here and an index. With Payment, idx is
    // 1: circle 1 shows ✓, circle 2 is filled with "2", circle 3 stays muted with "3".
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
        // A connector comes before every label but the first, so three labels get two connectors.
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
    // Emitted into the caller's Column, leaving a gap below the indicator row.
    Spacer(Modifier.height(8.dp))
}
