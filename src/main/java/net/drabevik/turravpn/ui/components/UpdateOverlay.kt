/*
 * Shows a blocking update dialog that follows the app auto-updater's stage. UpdateOverlay collects
 * that stage, starts the launch-time update run once, and asks the updater to continue each time
 * the screen resumes. It turns every non-Idle stage into an UpdateCard with its own text and
 * button actions. UpdateCard draws a dark layer over the whole screen that swallows taps, with a
 * centred card on top. The card shows a progress bar or spinner and up to two buttons, and it
 * focuses the first button shown.
 */
package net.drabevik.turravpn.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import java.io.File
import net.drabevik.turravpn.core.update.AppAutoUpdater
import net.drabevik.turravpn.core.update.AppUpdateInstaller
import net.drabevik.turravpn.core.update.UpdateStage
import net.drabevik.turravpn.ui.theme.accent
import net.drabevik.turravpn.ui.theme.accentLight
import net.drabevik.turravpn.ui.theme.border
import net.drabevik.turravpn.ui.theme.surface
import net.drabevik.turravpn.ui.theme.surfaceAlt
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary

/**
 * Блокирующий модал автообновления. Рендерим для любой stage ≠ Idle.
 */
@Composable
fun UpdateOverlay() {
    val ctx = LocalContext.current
    // Click handlers and the resume callback are not suspend contexts, so they launch updater
    // calls in this scope. The scope is cancelled when the overlay leaves the composition.
    val scope = rememberCoroutineScope()
    // Collection runs only while the lifecycle is at least STARTED, so stage changes made in the
    // background show up on return.
    val stage by AppAutoUpdater.stage.collectAsStateWithLifecycle()

    // Keyed on Unit, so this runs once each time the overlay enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { AppAutoUpdater.runOnLaunch(ctx) }

    // This fires on every ON_RESUME, so resumeAfterPermission is called on every return to the
    // foreground.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // Юзер мог вернуться из «Разрешить установку из этого источника».
        scope.launch { AppAutoUpdater.resumeAfterPermission(ctx) }
    }

    // Binding the value to st allows smart casts to each subtype. The delegated stage property
    // cannot be smart-cast itself.
    when (val st = stage) {
        // Idle draws nothing, so no scrim covers the screen and no input is blocked.
        UpdateStage.Idle -> Unit
        is UpdateStage.NeedsPermission -> UpdateCard(
            title = "Доступна версия ${st.info.versionName}",
            text = "Разрешите установку обновлений — один раз",
            progress = null,
            showSpinner = false,
            primary = "Разрешить" to {
                // Only opens the system settings screen and leaves the stage as it is. The user's
                // return is handled by the ON_RESUME effect above.
                ctx.startActivity(AppUpdateInstaller.intentAllowUnknownSources(ctx))
            },
            secondary = "Позже" to { AppAutoUpdater.dismiss() },
        )
        is UpdateStage.Downloading -> UpdateCard(
            title = "Обновляем до ${st.info.versionName}",
            text = st.info.notes ?: "Скачиваем…",
            progress = st.progress,
            showSpinner = false,
            primary = null,
            secondary = "Отменить" to {
                // The download is cancelled before the stage is dismissed.
                AppUpdateInstaller.cancelDownload()
                AppAutoUpdater.dismiss()
            },
        )
        is UpdateStage.Installing -> UpdateCard(
            title = "Устанавливаем ${st.info.versionName}",
            text = "Подтвердите установку",
            progress = null,
            showSpinner = true,
            primary = "Открыть установщик" to {
                // Кнопка-фолбэк: заново запустить установку скачанного APK, если он есть.
                val apk = File(AppUpdateInstaller.updatesDir(ctx), "TurraProxy-update.apk")
                // If the file is missing, the button does nothing and the card stays on Installing
                // with its spinner.
                if (apk.exists()) {
                    AppUpdateInstaller.startInstall(ctx, apk)
                }
            },
            secondary = null,
        )
        is UpdateStage.Failed -> UpdateCard(
            title = "Обновление не установлено",
            text = st.message,
            progress = null,
            showSpinner = false,
            primary = "Повторить" to { scope.launch { AppAutoUpdater.retry(ctx) } },
            secondary = "Закрыть" to { AppAutoUpdater.dismiss() },
        )
    }
}

/**
 * Draws one card laid out top to bottom: logo, title, text, an optional progress bar with a
 * percent label, an optional spinner, then the primary and secondary buttons. Each button is a
 * label paired with its click action.
 */
@Composable
private fun UpdateCard(
    title: String,
    text: String,
    progress: Float? = null,
    showSpinner: Boolean = false,
    primary: Pair<String, () -> Unit>? = null,
    secondary: Pair<String, () -> Unit>? = null,
) {
    // Focus the primary button (or the secondary one if there is no primary) on mount
    // so D-pad Enter lands on an action right away.
    val focusRequester = remember { FocusRequester() }
    // Keyed on title, so focus is requested again only when a stage change alters the title.
    // Download progress ticks keep the same title and do not move focus. runCatching absorbs the
    // exception requestFocus throws when no button holds the requester, as on a card with no
    // buttons.
    LaunchedEffect(title) {
        runCatching { focusRequester.requestFocus() }
    }

    val shape = RoundedCornerShape(20.dp)
    // The 0.78-alpha black layer fills the screen. The empty tap detector consumes taps so they
    // never reach the UI underneath.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.78f))
            .pointerInput(Unit) { detectTapGestures { } },
        contentAlignment = Alignment.Center,
    ) {
        // The outer 24dp padding keeps a margin, and width fills up to 420dp. For example, a
        // 360dp-wide screen gives a card 312dp wide. The inner 22dp padding comes after background
        // and border, so content sits inside the drawn shape.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .background(surface, shape)
                .border(1.dp, border, shape)
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TurraLogo(size = 56.dp)
            Spacer(Modifier.height(12.dp))
            Text(
                text = title,
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = text,
                color = textMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 18.sp,
            )
            // progress is a fraction from 0 to 1. null hides the bar and its percent label.
            if (progress != null) {
                Spacer(Modifier.height(16.dp))
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth().height(6.dp),
                    color = accent,
                    trackColor = surfaceAlt,
                )
                Spacer(Modifier.height(6.dp))
                // toInt truncates, so 0.999f shows as 99% and only exactly 1f shows 100%.
                Text(
                    text = "${(progress * 100).toInt()}%",
                    color = accentLight,
                    fontSize = 12.sp,
                )
            }
            if (showSpinner) {
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = accent,
                    strokeWidth = 3.dp,
                )
            }
            if (primary != null) {
                Spacer(Modifier.height(18.dp))
                PrimaryButton(
                    text = primary.first,
                    modifier = Modifier.focusRequester(focusRequester),
                    onClick = primary.second,
                )
            }
            if (secondary != null) {
                // The gap is 18dp when this is the first button and 8dp when it sits under the
                // primary one.
                Spacer(Modifier.height(if (primary == null) 18.dp else 8.dp))
                SecondaryButton(
                    text = secondary.first,
                    modifier = if (primary == null) Modifier.focusRequester(focusRequester) else Modifier,
                    onClick = secondary.second,
                )
            }
        }
    }
}
