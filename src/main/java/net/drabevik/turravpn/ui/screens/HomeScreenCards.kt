/*
 * Lays out the home screen's card column from the State holders it is given. The speed card shows
 * only while the VPN is connected. The subscription strip and the server dock follow, separated by
 * fixed spacers.
 */
package net.drabevik.turravpn.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.drabevik.turravpn.core.model.ConnectionMode
import net.drabevik.turravpn.core.model.Server
import net.drabevik.turravpn.core.model.Subscription
import net.drabevik.turravpn.core.model.VpnState
import net.drabevik.turravpn.vpn.SmartSession

@Composable
internal fun HomeScreenCards(
    traffic: TrafficState,
    daysLeft: Int?,
    onOpenSubscription: () -> Unit,
    serversOpen: MutableState<Boolean>,
    vpnState: State<VpnState>,
    subState: State<Subscription?>,
    selectedState: State<Server?>,
    modeState: State<ConnectionMode>,
    smartState: State<SmartSession.Status?>
) {
    // The speed card and its 12dp spacer appear and disappear together, so the strip moves up
    // whenever the state is not Connected.
    if (vpnState.value == VpnState.Connected) {
        SpeedCard(vpn = vpnState.value, traffic = traffic)
        Spacer(Modifier.height(12.dp))
    }
    // userInfo is null when there is no subscription. daysLeft is passed through unchanged,
    // including null.
    SubscriptionStrip(info = subState.value?.userInfo, daysLeft = daysLeft, onClick = onOpenSubscription)
    Spacer(Modifier.height(12.dp))
    ServerDock(
        selected = selectedState.value,
        mode = modeState.value,
        smartStatus = smartState.value,
        onClick = remember(serversOpen) {
            {
                serversOpen.value = true
            }
        }
    )
    Spacer(Modifier.height(14.dp))
}
