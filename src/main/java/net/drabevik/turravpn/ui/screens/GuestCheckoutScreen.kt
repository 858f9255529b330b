package net.drabevik.turravpn.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import net.drabevik.turravpn.core.cabinet.GuestCheckoutStep
import net.drabevik.turravpn.state.CheckoutAlert
import net.drabevik.turravpn.state.CheckoutAlertKind
import net.drabevik.turravpn.state.GuestCheckoutRepository
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.accentBg
import net.drabevik.turravpn.ui.theme.bgGradient

// Checkout screen for guests: collects the checkout state, runs its side effects,
// and lays out the header, step indicator and the active step.
@Composable
fun GuestCheckoutScreen(
    checkout: GuestCheckoutRepository,
    onClose: () -> Unit,
    onActivated: () -> Unit,
    fullScreen: Boolean = false,
) {
    val context = LocalContext.current
    val step by checkout.step.collectAsStateWithLifecycle()
    val planPhase by checkout.planPhase.collectAsStateWithLifecycle()
    val loading by checkout.loading.collectAsStateWithLifecycle()
    val alert by checkout.alert.collectAsStateWithLifecycle()
    val paymentWaiting by checkout.paymentWaiting.collectAsStateWithLifecycle()
    val paymentUrl by checkout.paymentUrl.collectAsStateWithLifecycle()
    val tariffs by checkout.tariffs.collectAsStateWithLifecycle()

    // Keyed on Unit, so bootstrap runs each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { checkout.bootstrap() }

    // Opens the payment page in the browser once a payment is pending.
    LaunchedEffect(paymentUrl, paymentWaiting) {
        // Both keys are needed: the page opens only once a pending payment also has a non-blank
        // URL, whichever of the two arrives last.
        if (paymentWaiting && !paymentUrl.isNullOrBlank()) {
            // startActivity throws when no app can handle the VIEW intent; runCatching keeps that
            // from crashing the screen.
            runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)),
                )
            }
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Reacts to the app returning to the foreground while a payment is pending.
    DisposableEffect(lifecycleOwner, paymentWaiting) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME &&
                    paymentWaiting
                ) {
                    checkout.leavePaymentFlow()
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    BackHandler {
        // System back and the header arrow both call onBackAction, so the two always behave the
        // same.
        onBackAction(onClose, checkout, step, paymentWaiting)
    }

    val scroll = rememberScrollState()
    // Each new step starts at the top instead of keeping the previous step's scroll offset.
    LaunchedEffect(step) { scroll.scrollTo(0) }

    val title =
        when (step) {
            // These `when` blocks are exhaustive over GuestCheckoutStep, so a new step fails to
            // compile until the title, the indicator and the content branch all handle it.
            GuestCheckoutStep.Plan -> "Подписка"
            GuestCheckoutStep.Payment -> "Оплата"
            GuestCheckoutStep.Done -> "Готово"
        }
    val closeLabel =
        if (step == GuestCheckoutStep.Done) {
            "Готово"
        } else {
            "Закрыть"
        }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(bgGradient)
                .then(if (!fullScreen) Modifier.statusBarsPadding() else Modifier)
                .navigationBarsPadding(),
    ) {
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

        // The full-screen spinner shows only while the first tariff list is loading; later loads
        // with tariffs already present keep the step content visible.
        if (loading && step == GuestCheckoutStep.Plan && tariffs.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = accent)
            }
        } else {
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .verticalScroll(scroll)
                        .padding(horizontal = 20.dp),
            ) {
                // The alert sits above whichever step is active and scrolls with it.
                alert?.let { AlertBanner(it) }
                when (step) {
                    GuestCheckoutStep.Plan ->
                        PlanStep(
                            checkout = checkout,
                            loading = loading,
                            planPhase = planPhase,
                        )
                    GuestCheckoutStep.Payment -> PaymentStep(checkout, loading, paymentWaiting)
                    GuestCheckoutStep.Done -> DoneStep(checkout, loading, onActivated)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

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
        // IconButton needs a non-null handler, so the no-op lambda only fills the slot while the
        // button is disabled.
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

@Composable
private fun StepIndicator(step: GuestCheckoutStep) {
    // Dots are lit for every index up to the current one, so earlier steps stay lit; for example,
    // Payment (2) lights "Тариф" and "Оплата".
    val index =
        when (step) {
            GuestCheckoutStep.Plan -> 1
            GuestCheckoutStep.Payment -> 2
            GuestCheckoutStep.Done -> 3
        }

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StepDot("Тариф", index >= 1, modifier = Modifier.weight(1f))
        StepDot("Оплата", index >= 2, modifier = Modifier.weight(1f))
        StepDot("Готово", index >= 3, modifier = Modifier.weight(1f))
    }
}

@Composable
private fun StepDot(
    label: String,
    active: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier =
                Modifier
                    .size(10.dp)
                    .clip(RoundedCornerShape(50))
                    .background(if (active) accent else Color(0xFF2A3A4D)),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            label,
            fontSize = 10.sp,
            color = if (active) Color(0xFFB8CDD8) else Color(0xFF5A7080),
        )
    }
}

@Composable
private fun AlertBanner(alert: CheckoutAlert) {
    // In the Warn and Error colours, alpha 0x1A (about 10%) is the fill and 0x40 (about 25%) is
    // the border, over the same base colour as the text.
    val (bg, border, textColor) =
        when (alert.kind) {
            CheckoutAlertKind.Ok ->
                Triple(accentBg, Color(0x4022D3A8), accent)
            CheckoutAlertKind.Warn ->
                Triple(
                    Color(0x1AFFD020),
                    Color(0x40FFD020),
                    Color(0xFFFFD020),
                )
            CheckoutAlertKind.Error ->
                Triple(
                    Color(0x1AFF5A4A),
                    Color(0x40FF5A4A),
                    Color(0xFFFF5A4A),
                )
        }
    Text(
        alert.text,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(bg)
                .border(1.dp, border, RoundedCornerShape(12.dp))
                .padding(12.dp),
        color = textColor,
        style = MaterialTheme.typography.bodySmall,
    )
}
