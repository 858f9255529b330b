/*
 * Builds the settings ("Ещё") screen as one scrolling column: an optional subscription card, then
 * connection, device and app sections, then a separate delete block. SettingsScreen keeps all UI
 * state in remembered variables. Rows set flags that open the confirmation dialogs, and each
 * dialog is drawn before the column while its flag is on. The update flow uses one shared dialog:
 * checkForUpdates fills in the message and an optional offer, and the confirm button then calls
 * installUpdate, which reports download progress back into the same state. Small private
 * composables give the rows, tiles and glass blocks their shared look.
 */
package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.RestartAlt
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.content.Context
import kotlinx.coroutines.launch
import net.drabevik.turravpn.BuildConfig
import net.drabevik.turravpn.TurraVpnApp
import net.drabevik.turravpn.core.model.VpnState
import net.drabevik.turravpn.core.update.AppUpdateChecker
import net.drabevik.turravpn.core.update.AppUpdateInfo
import net.drabevik.turravpn.core.update.AppUpdateInstaller
import net.drabevik.turravpn.state.AppRepository
import net.drabevik.turravpn.ui.components.Badge
import net.drabevik.turravpn.ui.components.PrimaryButton
import net.drabevik.turravpn.ui.components.TurraLogo
import net.drabevik.turravpn.ui.components.glass
import net.drabevik.turravpn.ui.theme.Accent
import net.drabevik.turravpn.ui.theme.AccentLight
import net.drabevik.turravpn.ui.theme.BgGradient
import net.drabevik.turravpn.ui.theme.Border
import net.drabevik.turravpn.ui.theme.Danger
import net.drabevik.turravpn.ui.theme.Success
import net.drabevik.turravpn.ui.theme.SurfaceSolid
import net.drabevik.turravpn.ui.theme.TextFaint
import net.drabevik.turravpn.ui.theme.TextMuted
import net.drabevik.turravpn.ui.theme.TextPrimary
import net.drabevik.turravpn.ui.theme.Warning
import net.drabevik.turravpn.ui.util.isTelevision
import net.drabevik.turravpn.vpn.PendingXrayConfig
import net.drabevik.turravpn.vpn.TunnelController
import net.drabevik.turravpn.vpn.VpnManager

@Composable
fun SettingsScreen(repo: AppRepository, onManageSubscription: (() -> Unit)? = null) {
    val app = TurraVpnApp.instance
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the first 8 characters of the id are shown, uppercased. This variable is rewritten
    // after a successful reset, so the row shows the new id without leaving the screen.
    var hwidShort by remember { mutableStateOf(app.hwid.getHwid().take(8).uppercase()) }
    // Any stored value other than the string "0" reads as on, so the bypass starts enabled until
    // the user switches it off.
    var bypassRu by remember { mutableStateOf(app.store.get("bypass_ru") != "0") }
    var leave by remember { mutableStateOf(false) }
    var forget by remember { mutableStateOf(false) }
    var resetId by remember { mutableStateOf(false) }
    // A non-null message is what shows the shared update dialog, and setting it back to null
    // closes it.
    var alert by remember { mutableStateOf<String?>(null) }
    var alertTitle by remember { mutableStateOf("Обновление") }
    var updateBusy by remember { mutableStateOf(false) }
    var checkingUpdate by remember { mutableStateOf(false) }
    // Download fraction from 0 to 1, or null when no download is running; while it is non-null the
    // dialog shows a percentage line.
    var updateProgress by remember { mutableStateOf<Float?>(null) }
    // When set, the dialog acts as an update offer: confirm downloads this build and a «Позже»
    // button appears.
    var pendingUpdate by remember { mutableStateOf<AppUpdateInfo?>(null) }

    // While a download runs, tapping outside does nothing, because onDismissRequest checks
    // updateBusy; otherwise dismissal clears both the message and the offer.
    alert?.let { message ->
        AlertDialog(
            onDismissRequest = { if (!updateBusy) { alert = null; pendingUpdate = null } },
            confirmButton = {
                val update = pendingUpdate
                TextButton(onClick = {
                    if (update != null) {
                        // Marking busy before the launch hides «Позже», blocks dismissal and
                        // disables the check-updates row until the coroutine finishes.
                        updateBusy = true
                        updateProgress = 0f
                        scope.launch {
                            // Progress callbacks write straight into updateProgress, so the
                            // percentage line recomposes as the download advances.
                            val result = installUpdate(ctx, update) { updateProgress = it }
                            if (result.isSuccess) {
                                alert = null
                                pendingUpdate = null
                            } else {
                                // On failure the error replaces the message but pendingUpdate is
                                // kept. The dialog stays an offer, so its confirm button can start
                                // the download again.
                                alert = result.exceptionOrNull()?.message ?: "Не удалось скачать обновление."
                            }
                            // Both flags are cleared after success and after failure, which
                            // re-enables the buttons and hides the percentage.
                            updateBusy = false
                            updateProgress = null
                        }
                    } else {
                        // Without an offer the button only closes an informational message.
                        alert = null
                    }
                }) { Text(if (update != null) "Скачать и открыть" else "Понятно") }
            },
            dismissButton = if (pendingUpdate != null && !updateBusy) {
                { TextButton(onClick = { alert = null; pendingUpdate = null }) { Text("Позже") } }
            } else null,
            title = { Text(alertTitle, color = TextPrimary, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text(message, color = TextMuted, fontSize = 14.sp, lineHeight = 20.sp)
                    updateProgress?.let { p ->
                        Spacer(Modifier.height(10.dp))
                        // Example: a progress of 0.437 becomes 43.7, and toInt truncates it to
                        // "Загрузка 43%".
                        Text("Загрузка ${(p * 100).toInt()}%", color = AccentLight, fontSize = 12.sp)
                    }
                }
            },
            containerColor = SurfaceSolid,
        )
    }
    if (leave) {
        // The flag is cleared first so the dialog closes on the same click, and the VPN is stopped
        // before repo.signOut runs.
        AlertDialog(
            onDismissRequest = { leave = false },
            confirmButton = {
                TextButton(onClick = { leave = false; VpnManager.stop(ctx); repo.signOut() }) {
                    Text("Выйти", color = Danger)
                }
            },
            dismissButton = { TextButton(onClick = { leave = false }) { Text("Отмена") } },
            title = { Text("Выйти и удалить данные?", color = TextPrimary) },
            text = { Text("Подписка будет удалена с устройства. Потребуется заново вставить ссылку автомобильчика.", color = TextMuted) },
            containerColor = SurfaceSolid,
        )
    }
    if (resetId) {
        AlertDialog(
            onDismissRequest = { resetId = false },
            confirmButton = {
                TextButton(onClick = {
                    resetId = false
                    scope.launch {
                        // resetDeviceId reports success as a Boolean. Only on true is the shown id
                        // re-read and the repository refreshed; a false result changes nothing on
                        // screen and shows no message.
                        val ok = app.resetDeviceId()
                        if (ok) { hwidShort = app.hwid.getHwid().take(8).uppercase(); repo.refresh() }
                    }
                }) { Text("Сбросить", color = Warning) }
            },
            dismissButton = { TextButton(onClick = { resetId = false }) { Text("Отмена") } },
            title = { Text("Сбросить ID устройства?", color = TextPrimary) },
            text = { Text("На сервере будет создан новый ID устройства.", color = TextMuted) },
            containerColor = SurfaceSolid,
        )
    }
    if (forget) {
        // Confirm runs four steps in this order: stop the VPN, clear the last saved Xray config,
        // forget the subscription, clear sessions. The tunnel is therefore already stopped when
        // its data is removed.
        AlertDialog(
            onDismissRequest = { forget = false },
            confirmButton = {
                TextButton(onClick = {
                    forget = false
                    VpnManager.stop(ctx)
                    PendingXrayConfig.clearLast(ctx)
                    repo.forgetSubscription()
                    app.clearAllSessions()
                }) { Text("Удалить", color = Danger) }
            },
            dismissButton = { TextButton(onClick = { forget = false }) { Text("Нет, оставить") } },
            title = { Text("Удалить подписку?", color = TextPrimary) },
            text = { Text("Подписка будет удалена с этого устройства.", color = TextMuted) },
            containerColor = SurfaceSolid,
        )
    }
    // On a television the heading reads «Настройки» and gets a larger top gap, 28 dp instead of 6
    // dp.
    val tv = isTelevision()
    // Collected with the lifecycle, so the card below recomposes whenever the repository publishes
    // new subscription info.
    val subscriptionInfo by repo.subscriptionInfo.collectAsStateWithLifecycle()
    Column(
        Modifier
            .fillMaxSize()
            .background(BgGradient)
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(if (tv) 28.dp else 6.dp))
        Text(
            if (tv) "Настройки" else "Ещё",
            color = TextPrimary,
            fontSize = 32.sp,
            fontWeight = FontWeight.ExtraBold,
        )

        // The subscription card appears only when the caller passes a manage callback; without
        // one, the screen starts straight at the connection section.
        if (onManageSubscription != null) {
            val info = subscriptionInfo
            val user = info?.userInfo
            val daysLeft = user?.daysLeft
            // Formatted with the full month name in the Russian locale. Without an expiry time
            // there is no «до …» text next to the badge.
            val expiresDate = user?.expiresAtMillis?.let {
                SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(Date(it))
            }
            Column(
                Modifier
                    .padding(top = 14.dp)
                    .fillMaxWidth()
                    .glass(RoundedCornerShape(24.dp))
                    .padding(16.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(Brush.radialGradient(listOf(Color(0xFF14264A), Color(0xFF050A16))))
                            .border(1.dp, Accent.copy(alpha = 0.35f), RoundedCornerShape(18.dp)),
                        contentAlignment = Alignment.Center,
                    ) { TurraLogo(size = 36.dp) }
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            info?.title ?: "TurraProxy",
                            color = TextPrimary,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.ExtraBold,
                            maxLines = 1,
                        )
                        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Missing info counts as inactive, because only an explicit true shows
                            // «Активна».
                            Badge(if (info?.isActive == true) "Активна" else "Неактивна")
                            expiresDate?.let {
                                Spacer(Modifier.width(6.dp))
                                Text("до $it", color = TextMuted, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
                Row(
                    Modifier.padding(top = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The remaining amount is total minus used, clamped at zero so overuse never
                    // shows a negative value.
                    val remainingGb = user?.let { (it.total - it.used).coerceAtLeast(0L) }
                    // Example: total 10737418240 and used 5368709120 leave 5368709120; divided by
                    // 1024³ that is 5.0, shown as "5.0" with «ГБ осталось». A missing user or a
                    // total of 0 or less shows "∞" with «трафик». The !! holds because this branch
                    // requires a non-null user, and Locale.US forces a dot as the decimal
                    // separator.
                    val trafficValue = if (user != null && user.total > 0L) {
                        String.format(Locale.US, "%.1f", remainingGb!!.toDouble() / (1024 * 1024 * 1024))
                    } else "∞"
                    // Without a day count the tile reads "—" over «дней»; otherwise daysWordRu
                    // makes the label agree with the number.
                    ProfileStat(daysLeft?.toString() ?: "—", daysLeft?.let { daysWordRu(it) } ?: "дней", Modifier.weight(1f))
                    ProfileStat(
                        trafficValue,
                        if (trafficValue == "∞") "трафик" else "ГБ осталось",
                        Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(12.dp))
                PrimaryButton(
                    "Управление подпиской",
                    onClick = { onManageSubscription() },
                )
            }
        }

        SectionTitle("Подключение")
        Group {
            SettingsRow(
                icon = Icons.Outlined.Apps,
                iconColor = Success,
                title = "Обход приложений РФ",
                subtitle = "Банки и маркетплейсы напрямую",
                trailing = {
                    val ok = repo.selectedServer.value
                    if (ok != null) {
                        // Reached only when repo.selectedServer has a value; otherwise the row
                        // shows «Нет WARP» in place of the switch. Each change is saved as "1" or
                        // "0". A connected tunnel is reapplied at once; otherwise only the stored
                        // value changes.
                        Switch(
                            checked = bypassRu,
                            onCheckedChange = { v ->
                                bypassRu = v
                                app.store.set("bypass_ru", if (v) "1" else "0")
                                if (VpnManager.state.value == VpnState.Connected) TunnelController.reapplyIfRunning(ctx, repo) // переподнять
                            },
                            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Accent),
                        )
                    } else {
                        Text("Нет WARP", color = TextFaint, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                },
            )
        }

        SectionTitle("Устройство")
        Group {
            SettingsRow(
                icon = Icons.Outlined.Fingerprint,
                iconColor = Color(0xFF9FB0FF),
                title = "ID устройства",
                trailing = {
                    Text(
                        hwidShort,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color(0x0FFFFFFF))
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = TextPrimary,
                        fontSize = 13.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold,
                    )
                },
            )
            // Separates the id row from the reset row. The reset row only opens the confirmation
            // dialog and never resets directly.
            GroupDivider()
            SettingsRow(
                icon = Icons.Outlined.RestartAlt,
                iconColor = Warning,
                title = "Сбросить ID устройства",
                onClick = { resetId = true },
            )
        }

        SectionTitle("Приложение")
        Group {
            // While checking or downloading, this row's onClick becomes null. In SettingsRow that
            // removes both the click handler and the chevron, so a second check can't start.
            SettingsRow(
                icon = Icons.Outlined.SystemUpdate,
                iconColor = Accent,
                title = if (checkingUpdate) "Проверяем…" else if (updateBusy) "Загрузка…" else "Проверить обновления",
                subtitle = "Версия 1.6.10",
                onClick = if (!updateBusy && !checkingUpdate) {
                    {
                        // The flag is raised and any old offer dropped before the coroutine
                        // starts, so a stale offer never reaches the new dialog.
                        checkingUpdate = true
                        alertTitle = "Обновление"
                        pendingUpdate = null
                        // The callbacks route results into this screen's state. checkForUpdates
                        // sets the offer before the message, and the message is what opens the
                        // dialog, so the dialog opens already in its offer form.
                        scope.launch { checkForUpdates({ alert = it }, { pendingUpdate = it }) { checkingUpdate = it } }
                    }
                } else null,
            )
            GroupDivider()
            SettingsRow(
                icon = Icons.Outlined.Home,
                iconColor = Color(0xFF9FB0FF),
                title = "Выйти",
                onClick = { leave = true },
            )
        }
        Spacer(Modifier.height(12.dp))
        Group {
            SettingsRow(
                icon = Icons.Outlined.Delete,
                iconColor = Danger,
                title = "Удалить подписку",
                isDanger = true,
                onClick = { forget = true },
            )
        }
    }
}

/** «Проверить обновления»: the offer (or none) first, then the dialog text; the checking flag ends false. */
private suspend fun checkForUpdates(
    onMessage: (String) -> Unit,
    onOffer: (AppUpdateInfo?) -> Unit,
    onChecking: (Boolean) -> Unit,
) {
    // Two cases become a null offer with the «последняя версия» message: fetchLatest returning
    // null, and a build that isNewer rejects against the installed VERSION_CODE.
    try {
        val info = AppUpdateChecker.fetchLatest()?.takeIf { AppUpdateChecker.isNewer(it, BuildConfig.VERSION_CODE) }
        onOffer(info)
        // Release notes, when present, follow the version line after a blank line.
        onMessage(info?.let { "Доступна версия ${it.versionName}." + it.notes?.let { n -> "\n\n$n" }.orEmpty() } ?: "У вас последняя версия.")
    } catch (e: Exception) {
        // On any exception only the message is set and onOffer is not called. pendingUpdate stays
        // as the caller left it, which is null after a click on the check row.
        onMessage("Не удалось проверить обновления. Проверьте интернет.")
    } finally {
        onChecking(false)
    }
}

/** «Скачать и открыть»: the APK into the updates folder, then the system installer. */
private suspend fun installUpdate(ctx: Context, info: AppUpdateInfo, onProgress: (Float) -> Unit): Result<Unit> =
    runCatching { AppUpdateInstaller.startInstall(ctx, AppUpdateInstaller.download(ctx, info.apkUrl, onProgress)) }

/** Русское склонение: 1 день / 2-4 дня / 5+ дней. */
private fun daysWordRu(n: Int): String {
    // Example: n = 112 gives m100 = 12, which the 11..14 rule maps to «дней». n = 21 gives m10 =
    // 1, so «день»; n = 23 gives «дня». abs makes negative counts follow the same rules.
    val m100 = kotlin.math.abs(n) % 100
    val m10 = m100 % 10
    return when {
        // This rule is checked first, so 11 to 14 take «дней» even though their last digit is 1 to
        // 4.
        m100 in 11..14 -> "дней"
        m10 == 1 -> "день"
        m10 in 2..4 -> "дня"
        else -> "дней"
    }
}

@Composable
private fun SettingsRow(
    icon: ImageVector,
    iconColor: Color,
    title: String,
    subtitle: String? = null,
    isDanger: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // The row is clickable only when onClick is given. Its minimum height of 62 dp keeps rows even
    // when there is no subtitle.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 62.dp)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon tile: a 38 dp rounded square in the icon colour at 14% alpha, behind the
        // full-colour icon.
        Box(
            Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(iconColor.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has a null content description, so accessibility services read only the
            // title text.
            Icon(icon, null, Modifier.size(20.dp), tint = iconColor)
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = if (isDanger) Danger else TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            subtitle?.let {
                Text(it, color = TextFaint, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, lineHeight = 17.sp)
            }
        }
        // A trailing slot wins over the chevron, and "›" is drawn only for clickable rows that are
        // not danger rows.
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            trailing()
        } else if (onClick != null && !isDanger) {
            Text("›", color = TextFaint, fontSize = 22.sp)
        }
    }
}

@Composable
private fun ProfileStat(value: String, label: String, modifier: Modifier = Modifier) {
    // Value over label in a rounded tile. The caller's modifier comes first, so its weight shares
    // the row width evenly between the two tiles.
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0x0DFFFFFF))
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Value and label are each limited to one line.
        Text(value, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1)
        Text(label, color = TextFaint, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Короткий заголовок раздела. */
@Composable
private fun SectionTitle(text: String) {
    // The title is uppercased with wide letter spacing, and the 22 dp top padding separates
    // sections.
    Text(
        text.uppercase(),
        modifier = Modifier.padding(start = 6.dp, top = 22.dp, bottom = 10.dp),
        color = TextFaint,
        fontSize = 13.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 1.sp,
    )
}

/** Группа рядов под одним стеклянным блоком. */
@Composable
private fun Group(content: @Composable ColumnScope.() -> Unit) {
    // No inner padding here: each SettingsRow pads itself, so rows and dividers can reach the
    // block edges.
    Column(
        Modifier
            .fillMaxWidth()
            .glass(RoundedCornerShape(24.dp)),
        content = content,
    )
}

@Composable
private fun GroupDivider() {
    // The 68 dp start inset is the row's 16 dp padding plus the 38 dp icon tile plus the 14 dp
    // spacer, so the line begins under the title text.
    Box(Modifier.padding(start = 68.dp).fillMaxWidth().height(1.dp).background(Border))
}

@Composable
private fun Card(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same glass block as Group but with 16 dp inner padding, matching the modifier chain the
    // subscription card builds inline.
    Column(
        modifier
            .fillMaxWidth()
            .glass(RoundedCornerShape(24.dp))
            .padding(16.dp),
        content = content,
    )
}
