package net.drabevik.turravpn.ui.screens

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.drabevik.turravpn.R
import net.drabevik.turravpn.state.GuestCheckoutRepository
import net.drabevik.turravpn.ui.components.Mascot
import net.drabevik.turravpn.ui.components.PrimaryButton
import net.drabevik.turravpn.ui.components.SecondaryButton
import net.drabevik.turravpn.ui.theme.accentLight
import net.drabevik.turravpn.ui.theme.success
import net.drabevik.turravpn.ui.theme.surfaceAlt
import net.drabevik.turravpn.ui.theme.textMuted
import net.drabevik.turravpn.ui.theme.textPrimary
import net.drabevik.turravpn.ui.theme.turraFont

// The "done" step of the guest checkout flow: the success mascot, the status line,
// the account email and saved password with a copy action, and the buttons
// that either finish or connect.
@Composable
private fun DoneStep(
    repository: GuestCheckoutRepository,
    loading: Boolean,
    onDone: () -> Unit,
) {
    // This uses remember, not rememberSaveable. The connected flag is lost when this step leaves
    // composition or the activity is recreated, and the step then shows Connect again.
    val connected = remember { mutableStateOf(false) }
    // The email and password are read from the repository once, when the step enters composition.
    // Later changes in the repository do not show here until the step is composed again.
    val email = remember { repository.accountEmail() }
    val password = remember { repository.savedCabinetPassword() }
    // This is captured here because the click lambda below needs it to look up the clipboard
    // service.
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Mascot(drawable = R.drawable.cat_success, size = 200.dp)
        Spacer(Modifier.height(4.dp))
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFF0D3A3A))
                .border(1.dp, Color(0xFF23544E), RoundedCornerShape(20.dp))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                "Оплачено",
                color = success,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = turraFont,
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            if (connected.value) "VPN готов" else "Подписка активна",
            color = textPrimary,
            fontSize = 29.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = turraFont,
            textAlign = TextAlign.Center,
        )
        // A blank email hides the whole account card, including any saved password and its copy
        // button.
        if (email.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(surfaceAlt)
                    .padding(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Кабинет", color = textMuted, fontSize = 11.sp, fontFamily = turraFont)
                Spacer(Modifier.height(6.dp))
                Text(email, color = textPrimary, fontSize = 13.sp, fontFamily = turraFont)
                // A null or blank password hides the password line, the warning and the copy
                // button. The email line is shown alone.
                if (!password.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Пароль: $password",
                        color = accentLight,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = turraFont,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Сохраните — второй раз не покажем",
                        color = textMuted,
                        fontSize = 11.sp,
                        fontFamily = turraFont,
                    )
                    Spacer(Modifier.height(8.dp))
                    SecondaryButton(
                        label = "Скопировать пароль",
                        onClick = {
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            val clip = ClipData.newPlainText("password", password)
                            // Marks the clip as sensitive so the clipboard preview hides the password.
                            clip.description.extras = PersistableBundle().apply {
                                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                            }
                            cm.setPrimaryClip(clip)
                        },
                    )
                }
            }
        }
        // The loading flag disables every button on this step, so the user can neither finish nor
        // connect while it is set.
        Spacer(Modifier.height(20.dp))
        if (connected.value) {
            PrimaryButton("На главную", enabled = !loading, onClick = onDone)
        } else {
            // Only a true result from connectNow() switches this step to the connected state. On
            // false, both Connect and Later stay on screen, so the user can try again.
            PrimaryButton(
                "Подключиться",
                onClick = { if (repository.connectNow()) connected.value = true },
                enabled = !loading,
            )
            Spacer(Modifier.height(10.dp))
            SecondaryButton("Позже", onClick = onDone, enabled = !loading)
        }
    }
}
