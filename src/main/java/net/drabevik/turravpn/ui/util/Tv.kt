package net.drabevik.turravpn.ui.util

import android.content.res.Configuration
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import net.drabevik.turravpn.TurraVpnApp
import net.drabevik.turravpn.ui.theme.Accent

/** Android TV (leanback): no onboarding, QR first, the left rail and D-pad focus. */
fun isTelevision(): Boolean =
    TurraVpnApp.instance.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

/** Clickable that a D-pad can reach too: on TV the focused control is outlined in [shape]. */
fun Modifier.tvClickable(
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(16.dp),
    onClick: () -> Unit,
): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    this
        .then(if (focused && isTelevision()) Modifier.border(2.dp, Accent, shape) else Modifier)
        .onFocusChanged { focused = it.isFocused }
        .clickable(enabled = enabled, onClick = onClick)
}
