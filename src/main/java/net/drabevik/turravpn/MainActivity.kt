/*
 * Starts the Compose UI and picks a subscription link out of deep-link intents, both the launching
 * intent and any later one. The link is kept in importUrl, a Compose state, so a new link arriving
 * in onNewIntent recomposes App with the new value. App runs a start-up sequence once, then shows
 * one screen chosen by the repository's flow state. A trusted imported link can redirect the app
 * to activation once loading has finished. Loading draws the splash screen that is shown while the
 * flow is still Loading.
 */
package net.drabevik.turravpn

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.first
import net.drabevik.turravpn.core.cabinet.PaymentSecurity
import net.drabevik.turravpn.state.AppFlow
import net.drabevik.turravpn.state.AppRepository
import net.drabevik.turravpn.ui.components.AuroraBackground
import net.drabevik.turravpn.ui.components.TurraLogo
import net.drabevik.turravpn.ui.components.UpdateOverlay
import net.drabevik.turravpn.ui.screens.ActivationScreen
import net.drabevik.turravpn.ui.screens.MainShell
import net.drabevik.turravpn.ui.screens.NoSubscriptionScreen
import net.drabevik.turravpn.ui.screens.OnboardingPrefs
import net.drabevik.turravpn.ui.screens.OnboardingScreen
import net.drabevik.turravpn.ui.screens.WelcomeScreen
import net.drabevik.turravpn.ui.theme.TurraVpnTheme
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.util.isTelevision
import net.drabevik.turravpn.vpn.TunnelController
import net.drabevik.turravpn.vpn.TurraVpnService

class MainActivity : ComponentActivity() {
    /**
     * Registered as a field so the launcher exists before the activity starts, which the Activity
     * Result API requires. The callback is empty, so a denied permission is ignored.
     */
    private val notifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * State-backed, so the setContent lambda that reads .value recomposes whenever onNewIntent
     * stores a new link.
     */
    val importUrl = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        requestNotificationPermission()
        // Cancel a leftover connection notification.
        runCatching {
            getSystemService(NotificationManager::class.java)?.cancel(TurraVpnService.NOTIFICATION_ID)
        }
        // The cast fails if the manifest's application class is not TurraVpnApp.
        val repo = (application as TurraVpnApp).repository
        importUrl.value = extractImportUrl(intent)
        setContent {
            App(repo, importUrl.value)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent as the activity's current intent. importUrl is replaced only when
        // that intent carries a usable link, so an unrelated intent keeps the previous link.
        setIntent(intent)
        extractImportUrl(intent)?.let { importUrl.value = it }
    }

    private fun extractImportUrl(intent: Intent?): String? {
        val data = intent?.data ?: return null
        if (!data.scheme.equals(Constants.DEEP_LINK_SCHEME, ignoreCase = true)) return null
        return data.getQueryParameter("sub")?.takeIf { it.isNotBlank() }
            ?: data.getQueryParameter("url")?.takeIf { it.isNotBlank() }
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
        // versions nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

@Composable
fun App(repo: AppRepository, subscriptionUrl: String?) {
    // Set in TurraVpnApp.onCreate, which runs before any activity.
    val app = TurraVpnApp.instance
    // Only a subscription input accepted by PaymentSecurity is used as the activation prefill;
    // anything else is dropped.
    val trustedImport = subscriptionUrl?.takeIf { PaymentSecurity.isTrustedSubscriptionInput(it) }
    TurraVpnTheme {
        AuroraBackground {
            Surface(modifier = Modifier.fillMaxSize(), color = Color.Transparent) {
                // Keyed on Unit, so it runs once while App stays in the composition. bootstrap
                // runs first so the flow is settled before the Main check that decides whether to
                // restore the tunnel. Only the pending-purchase check has its failure swallowed;
                // an exception in the earlier steps ends the effect.
                LaunchedEffect(Unit) {
                    repo.bootstrap()
                    app.guestCheckout.ensureGuestIdentity()
                    if (repo.flow.value == AppFlow.Main) {
                        TunnelController.restoreIfWanted(app, repo)
                    }
                    runCatching { app.guestCheckout.checkPendingPurchases() }
                }
                // Once loading finishes, a trusted import opens activation unless the main screen is shown.
                LaunchedEffect(trustedImport) {
                    if (trustedImport == null) return@LaunchedEffect
                    // Suspends until the flow leaves Loading. Because the effect is keyed on
                    // trustedImport, a newer link cancels this wait and starts a new one. A user
                    // already on Main stays there.
                    repo.flow.first { it != AppFlow.Loading }
                    if (repo.flow.value != AppFlow.Main) repo.setFlow(AppFlow.Activation)
                }
                // Collection pauses while the lifecycle is below STARTED and resumes on return.
                val flow by repo.flow.collectAsStateWithLifecycle()
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    when (flow) {
                        AppFlow.Loading -> Loading()
                        AppFlow.Welcome -> {
                            val context = LocalContext.current
                            // Первый запуск на телефоне: онбординг показывается один раз; на TV он пропускается.
                            var onboarded by remember {
                                mutableStateOf(isTelevision() || OnboardingPrefs.isDone(context))
                            }
                            if (onboarded) {
                                WelcomeScreen(repo)
                            } else {
                                OnboardingScreen {
                                    OnboardingPrefs.markDone(context)
                                    onboarded = true
                                }
                            }
                        }
                        // A trusted import takes precedence over the saved subscription URL.
                        AppFlow.Activation -> ActivationScreen(repo, trustedImport ?: repo.savedSubscriptionUrl(), autoActivate = trustedImport == null)
                        AppFlow.NoSubscription -> NoSubscriptionScreen(repo)
                        AppFlow.Main -> MainShell(repo)
                    }
                    // Глобальный слой обновлений — поверх любого шага.
                    UpdateOverlay()
                }
            }
        }
    }
}

@Composable
private fun Loading() {
    val t = rememberInfiniteTransition(label = "splash")
    // The value swings between 0.85 and 1.05 over 1,300 ms and then back. Scale uses the raw
    // value, while alpha is capped at 1.
    val glow by t.animateFloat(0.85f, 1.05f, infiniteRepeatable(tween(1300), RepeatMode.Reverse), label = "splashGlow")
    Box(Modifier.fillMaxSize(), Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Brand mark, then the wordmark.
            TurraLogo(Modifier.graphicsLayer { scaleX = glow; scaleY = glow; alpha = glow.coerceAtMost(1f) }, 140.dp)
            Spacer(Modifier.height(10.dp))
            Text("TurraProxy",
                color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        }
    }
}
