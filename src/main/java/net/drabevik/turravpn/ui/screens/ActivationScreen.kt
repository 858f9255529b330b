/*
 * Runs the subscription activation screen: the user can paste a link or code, reuse the saved
 * subscription, or receive one from a phone over the local network by QR. Every entry path ends in
 * the local activate helper, which wraps repo.activate and turns failures into the error text
 * shown under the field. Three effects run beside the UI: a one-time auto-activation, a network
 * callback that bumps netTick so a retryable network failure is retried without a tap, and a QR
 * loop keyed on qrVisible that owns a HappDeviceReceiver. On TV the QR loop starts at once and is
 * the main way in; on a phone it is toggled by a button.
 */
package net.drabevik.turravpn.ui.screens

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.drabevik.turravpn.R
import net.drabevik.turravpn.TurraVpnApp
import net.drabevik.turravpn.core.activation.HappDeviceReceiver
import net.drabevik.turravpn.core.subscription.SubscriptionErrorKind
import net.drabevik.turravpn.core.subscription.SubscriptionException
import net.drabevik.turravpn.state.AppFlow
import net.drabevik.turravpn.state.AppRepository
import net.drabevik.turravpn.ui.components.Mascot
import net.drabevik.turravpn.ui.components.PrimaryButton
import net.drabevik.turravpn.ui.components.SecondaryButton
import net.drabevik.turravpn.ui.components.glass
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.accentLight
import net.drabevik.turravpn.ui.theme.bgGradient
import net.drabevik.turravpn.ui.theme.border
import net.drabevik.turravpn.ui.theme.danger
import net.drabevik.turravpn.ui.theme.surfaceAlt
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.util.SafeLinks
import net.drabevik.turravpn.ui.util.isTelevision
import net.drabevik.turravpn.ui.util.rememberQrImage

/**
 * The guest checkout overlay replaces this screen. Everything below it (the remembered input, the
 * effects and the QR receiver) exists only while the overlay is closed.
 */
@Composable
fun ActivationScreen(
    repo: AppRepository,
    prefill: String? = null,
    autoActivate: Boolean = true,
) {
    // Read from the app singleton. It is only used to show the overlay when showGuest is set.
    val guest = TurraVpnApp.instance.guestCheckout
    var showGuest by remember { mutableStateOf(false) }

    // This handler is turned off while the overlay is open, so Back there does not send the user
    // to Welcome; it is on otherwise.
    BackHandler(enabled = !showGuest) { repo.setFlow(AppFlow.Welcome) }

    // The early return takes the rest of this composable out of composition. Its remembered state
    // is then forgotten, and its LaunchedEffects are cancelled. The QR loop's finally block closes
    // its receiver, and closing the overlay rebuilds the screen from scratch.
    if (showGuest) {
        GuestCheckoutScreen(
            checkout = guest,
            onClose = { showGuest = false },
            onActivated = { showGuest = false },
        )
        return
    }

    val tv = isTelevision()
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    val savedUrl = remember { repo.savedSubscriptionUrl() }
    // Keyed on prefill, so a new prefill resets the field. A null or blank prefill falls back to
    // the saved URL, then to "".
    var input by remember(prefill) { mutableStateOf(if (prefill.isNullOrBlank()) savedUrl ?: "" else prefill) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only set inside the SubscriptionException catch, true for retryable network errors. The
    // netTick effect checks it before retrying.
    var retryOnNetwork by remember { mutableStateOf(false) }
    // TV: QR сразу
    var qrVisible by remember { mutableStateOf(tv) }
    var qrPayload by remember { mutableStateOf<String?>(null) }
    var qrStatus by remember { mutableStateOf<String?>(null) }
    var qrError by remember { mutableStateOf<String?>(null) }
    // растёт при появлении сети - ключ LaunchedEffect
    var netTick by remember { mutableIntStateOf(0) }
    val qrFocusRequester = remember { FocusRequester() }
    val qrBitmap = rememberQrImage(qrPayload)

    // Sets busy and clears error before the call, and always clears busy in finally. It returns
    // true only when repo.activate finishes without throwing. Cancellation is rethrown so that
    // leaving the screen is not shown as an activation error. Other exceptions get a generic
    // message.
    suspend fun activate(url: String): Boolean {
        error = null
        busy = true
        return try {
            // The URL is trimmed here, so every caller may pass raw field or clipboard text.
            repo.activate(url.trim())
            true
        } catch (e: SubscriptionException) {
            error = e.message
            retryOnNetwork = e.kind == SubscriptionErrorKind.Network && e.retryable
            false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = "Не удалось активировать"
            false
        } finally {
            busy = false
        }
    }

    fun open(url: String) = SafeLinks.open(context, url)

    // True when either source reports a saved subscription. It only hides the phone subtitle.
    val hasSaved = !savedUrl.isNullOrBlank() || repo.hasSavedSubscription()

    // Runs once per entry into composition. A non-null prefill wins even when blank: for prefill
    // "" the URL is "", so nothing is activated even though the field shows the saved URL.
    LaunchedEffect(Unit) {
        val url = (prefill ?: savedUrl)?.trim().orEmpty()
        if (autoActivate && url.isNotBlank()) activate(url)
    }

    // Re-registered when the context changes. Each onAvailable for the default network increments
    // netTick, which restarts the retry effect below. Registration is wrapped in runCatching, so a
    // failure there only means no automatic retry.
    DisposableEffect(context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                netTick++
            }
        }
        runCatching { cm.registerDefaultNetworkCallback(callback) }
        onDispose { cm.unregisterNetworkCallback(callback) }
    }

    // ошибка сети - ждём восстановления сети и пробуем сами, без кнопки
    LaunchedEffect(netTick) {
        // netTick 0 is the initial launch, before any network event, so it is skipped. A retry
        // also needs a pending retryable error, no call in flight and a non-blank field.
        if (netTick == 0 || !retryOnNetwork || busy || input.isBlank()) return@LaunchedEffect
        // Waits before retrying so the new network has a moment to settle. The retry uses the
        // field's current text, not the URL that failed.
        delay(1500)
        activate(input)
    }

    // QR для Happ: ждём подписку с телефона по локальной сети
    LaunchedEffect(qrVisible) {
        qrPayload = null
        qrStatus = null
        qrError = null
        if (!qrVisible) return@LaunchedEffect
        // Starting the receiver opens local network resources, so it is done off the main thread.
        // A null result means no usable local network.
        val receiver = withContext(Dispatchers.IO) { HappDeviceReceiver.tryStart() }
        if (receiver == null) {
            qrError = "Нет локальной сети"
            return@LaunchedEffect
        }
        qrPayload = receiver.qrPayload
        qrStatus = "Ждём телефон…"
        // The focus request is wrapped in runCatching because requestFocus throws if the requester
        // is not yet attached to the panel.
        if (tv) {
            // после короткой паузы переводим фокус на QR
            delay(200)
            runCatching { qrFocusRequester.requestFocus() }
        }
        try {
            while (isActive) {
                // Blocks until the phone sends something. An empty batch just loops back to
                // waiting.
                val devices = receiver.receive()
                if (devices.isEmpty()) continue
                // A null result means the batch had no acceptable subscription. The loop keeps
                // listening so the user can resend from the phone.
                val url = HappDeviceReceiver.pickSubscriptionUrl(devices)
                if (url == null) {
                    qrError = "Happ прислал данные, но среди них нет подписки " +
                        "TurraVPN. Выберите её в списке и отправьте ещё раз."
                    continue
                }
                qrError = null
                qrStatus = "Проверяем…"
                // The received URL is also put into the field, so on failure it stays visible and
                // the TV shows the Activate button.
                input = url
                // Success ends the loop. On failure the message comes from activate's error, and
                // the status returns to waiting for another send.
                if (activate(url)) {
                    break
                }
                qrStatus = "Ждём телефон…"
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Skipped when the effect is already being cancelled, so only real receive failures
            // ask the user to reopen the QR.
            if (isActive) {
                qrError = "Откройте QR заново"
            }
        } finally {
            runCatching { receiver.close() }
        }
    }

    // Inset paddings come before verticalScroll, so the scrolling area stays clear of the system
    // bars and keyboard. The inner padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgGradient)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(if (tv) 32.dp else 24.dp),
        horizontalAlignment = if (tv) Alignment.CenterHorizontally else Alignment.Start,
    ) {
        Spacer(Modifier.height(if (tv) 4.dp else 8.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Mascot(
                res = when {
                    error != null -> R.drawable.cat_unprotected
                    busy -> R.drawable.cat_thumbs_up
                    else -> R.drawable.cat_support
                },
                size = if (tv) 130.dp else 150.dp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Активация",
            color = textPrimary,
            fontSize = if (tv) 30.sp else 32.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        // TV always gets the QR hint. A phone shows its hint only when nothing is saved.
        val subtitle = when {
            tv -> "Отсканируйте QR в Happ"
            hasSaved -> null
            else -> "Вставьте ссылку или код"
        }
        if (subtitle != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = subtitle,
                color = textMuted,
                fontSize = if (tv) 16.sp else 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(20.dp))

        // Shown only on a phone while the field differs from the saved URL after trimming. Once it
        // is tapped, the field equals the saved URL and the button hides itself.
        if (!tv && !savedUrl.isNullOrBlank() && input.trim() != savedUrl.trim()) {
            PrimaryButton(
                if (busy) "Подключаем…" else "Сохранённая подписка",
                enabled = !busy,
                onClick = { input = savedUrl; scope.launch { activate(savedUrl) } },
            )
            Spacer(Modifier.height(12.dp))
        }

        if (tv || qrVisible) {
            HappQrPanel(
                bitmap = qrBitmap,
                status = qrStatus,
                error = qrError,
                tv = tv,
                modifier = if (tv) Modifier.focusRequester(qrFocusRequester) else Modifier,
            )
            Spacer(Modifier.height(16.dp))
        }

        if (!tv) {
            SecondaryButton(
                if (qrVisible) "Скрыть QR" else "QR для Happ",
                enabled = !busy,
                onClick = { qrVisible = !qrVisible },
            )
            Spacer(Modifier.height(12.dp))
        }

        // On TV the field is hidden while the QR is shown. Because qrVisible never changes on TV,
        // the field appears there only after a QR error.
        if (!tv || !qrVisible || qrError != null) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it; error = null },
                modifier = Modifier.fillMaxWidth(if (tv) 0.72f else 1f),
                placeholder = { Text("Ссылка или код") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = {
                    if (!busy && input.isNotBlank()) scope.launch { activate(input) }
                }),
                shape = RoundedCornerShape(20.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedContainerColor = surfaceAlt,
                    unfocusedContainerColor = surfaceAlt,
                    cursorColor = accentLight,
                    focusedBorderColor = accent,
                    unfocusedBorderColor = border,
                ),
            )
            if (!tv) {
                Spacer(Modifier.height(10.dp))
                SecondaryButton(
                    "Вставить",
                    enabled = !busy,
                    onClick = { clipboard.getText()?.text?.let { input = it; error = null } },
                )
            }
        }

        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(
                text = it,
                color = danger,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // On TV the Activate button appears only once the field has text, typed or filled in by
        // the QR loop.
        if (!tv || input.isNotBlank()) {
            Spacer(Modifier.height(20.dp))
            PrimaryButton(
                text = if (busy) "Подключаем…" else "Активировать",
                enabled = !busy && input.isNotBlank(),
                onClick = { scope.launch { activate(input) } },
                modifier = if (tv) Modifier.fillMaxWidth(0.5f) else Modifier,
            )
        }

        // Phone-only purchase options. They are disabled during activation, and the in-app one
        // switches to the guest overlay.
        if (!tv) {
            Spacer(Modifier.height(32.dp))
            Text(
                "Нет подписки?",
                color = textMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(10.dp))
            PrimaryButton(
                "Купить в приложении",
                enabled = !busy,
                onClick = { showGuest = true },
            )
            Spacer(Modifier.height(8.dp))
            SecondaryButton(
                "Купить на сайте",
                enabled = !busy,
                onClick = { open("https://buy.shop.example/#buy") },
            )
            Spacer(Modifier.height(8.dp))
            SecondaryButton(
                "Telegram-бот",
                enabled = !busy,
                onClick = { open("https://t.me/example_shop_bot") },
            )
        } else {
            Spacer(Modifier.height(24.dp))
            Text(
                "Нет подписки? Купите в боте и отправьте по QR",
                color = textMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(0.7f),
            )
        }

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Большой QR с подсказкой для Happ - и на телефоне, и на ТВ. QR на белом
 * квадрате со скруглёнными краями.
 */
@Composable
private fun HappQrPanel(
    bitmap: ImageBitmap?,
    status: String?,
    error: String?,
    tv: Boolean,
    modifier: Modifier = Modifier,
) {
    // The QR box is larger on TV, where it is scanned from across a room.
    val qrSize = if (tv) 280.dp else 196.dp
    Column(
        modifier = modifier
            .fillMaxWidth(if (tv) 0.85f else 1f)
            .glass(RoundedCornerShape(24.dp))
            .padding(if (tv) 20.dp else 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The white clipped square with inner padding gives the QR a white margin on the dark
        // glass panel.
        Box(
            modifier = Modifier
                .size(qrSize)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .padding(10.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = "QR-код для Happ",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Shown while there is no bitmap, for example before the receiver has produced a
                // payload or after it failed to start.
                Text("…", color = textMuted, fontSize = 28.sp)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Happ → «+» → QR. Телефон и ТВ — в одной Wi‑Fi",
            color = textMuted,
            fontSize = if (tv) 14.sp else 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = if (tv) 20.sp else 16.sp,
        )
        // Status and error are separate lines, so a waiting status can stay visible beside a send
        // error.
        if (!status.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(status, color = accentLight, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        if (!error.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(error, color = danger, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
    }
}
