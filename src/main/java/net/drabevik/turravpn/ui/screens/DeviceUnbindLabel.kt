/*
 * Shows the confirmation text for unbinding a connected device, or a note instead when that device
 * is this phone.
 */
package net.drabevik.turravpn.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import net.drabevik.turravpn.core.cabinet.ConnectedDeviceInfo
import net.drabevik.turravpn.ui.theme.textMuted

@Composable
internal fun DeviceUnbindLabel(
    device: ConnectedDeviceInfo,
    myHwid: String,
    label: String,
) {
            // Hardware IDs match ignoring case, so "AB12" and "ab12" both count as this phone; any
            // other device gets a prompt that quotes the given label.
            Text(
                if (device.hwid.equals(myHwid, ignoreCase = true))
                    "Это текущий телефон. Он снова займёт слот при подключении."
                else "Отвязать «$label»?",
                color = textMuted, fontSize = 14.sp, lineHeight = 20.sp,
            )
}
