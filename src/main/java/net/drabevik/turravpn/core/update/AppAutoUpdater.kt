package net.drabevik.turravpn.core.update

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.drabevik.turravpn.BuildConfig
import net.drabevik.turravpn.core.cabinet.PaymentSecurity
import net.drabevik.turravpn.core.model.VpnState
import net.drabevik.turravpn.vpn.VpnManager

/**
 * App auto-update without the Play Store. On launch it reads the version
 * manifest; if a newer build exists it downloads the per-ABI APK and runs
 * the system installer.
 */
object AppAutoUpdater {

    private val _stage = MutableStateFlow<UpdateStage>(UpdateStage.Idle)
    val stage: StateFlow<UpdateStage> = _stage.asStateFlow()

    private var lastInfo: AppUpdateInfo? = null
    private val started = AtomicBoolean(false)

    /** Call on app launch. Safe to call repeatedly. */
    suspend fun runOnLaunch(context: Context) {
        if (!started.compareAndSet(false, true)) return

        val info = runCatching { AppUpdateChecker.fetchLatest() }.getOrNull()
        if (info == null) {
            started.set(false)
            return
        }

        if (!AppUpdateChecker.isNewer(info, BuildConfig.VERSION_CODE)) {
            // Already on the latest build — nothing to show.
            return
        }

        // Never update while the tunnel is connected.
        if (VpnManager.state.value == VpnState.Connected) {
            started.set(false)
            return
        }

        install(context.applicationContext, info)
    }

    /** Re-run the install after the user granted "install unknown apps"
     *  (system Settings). No-op while the permission is still missing. */
    suspend fun resumeAfterPermission(context: Context) {
        val perm = _stage.value as? UpdateStage.NeedsPermission ?: return
        val info = perm.info ?: return
        if (AppUpdateInstaller.canInstallPackages(context)) {
            install(context.applicationContext, info)
        }
    }

    /** Dismiss a prompt (NeedsPermission / Failed) without installing. */
    fun dismiss() {
        AppUpdateInstaller.cancelDownload()
        _stage.value = UpdateStage.Idle
        started.set(false)
    }

    /** Re-enter install for the last known update (retry after failure). */
    suspend fun retry(context: Context) {
        val info = lastInfo ?: (_stage.value as? UpdateStage.Failed)?.info ?: return
        started.set(true)
        install(context.applicationContext, info)
    }

    /** System installer reported failure/abort for this session — unblock UI. */
    internal fun onInstallFailed(message: String?) {
        _stage.value = if (message.isNullOrBlank()) {
            UpdateStage.Idle
        } else {
            UpdateStage.Failed("Не удалось установить обновление: $message", lastInfo)
        }
        started.set(false)
    }

    private suspend fun install(context: Context, info: AppUpdateInfo) {
        lastInfo = info
        if (!PaymentSecurity.isSafeApkUrl(info.apkUrl)) {
            _stage.value = UpdateStage.Failed("Недопустимый URL обновления", info)
            started.set(false)
            return
        }

        if (!AppUpdateInstaller.canInstallPackages(context)) {
            _stage.value = UpdateStage.NeedsPermission(info)
            return
        }

        _stage.value = UpdateStage.Downloading(info, 0f)
        try {
            val file = AppUpdateInstaller.download(context, info.apkUrl) { f ->
                if (_stage.value is UpdateStage.Downloading) {
                    _stage.value = UpdateStage.Downloading(info, f)
                }
            }
            if (_stage.value !is UpdateStage.Downloading) {
                return
            }

            _stage.value = UpdateStage.Installing(info)
            val installedSession = try {
                AppUpdateInstaller.installViaSession(context, file)
                true
            } catch (e: Exception) {
                false
            }
            // Wait for the installer result; fall back to the install intent if nothing happens.
            if (installedSession) delay(8_000)
            if (!installedSession || _stage.value is UpdateStage.Installing) {
                AppUpdateInstaller.startInstall(context, file)
                _stage.value = UpdateStage.Idle
                started.set(false)
            }
        } catch (e: Exception) {
            _stage.value = UpdateStage.Failed(
                e.message ?: "Не удалось скачать обновление",
                info,
            )
            started.set(false)
        }
    }
}
