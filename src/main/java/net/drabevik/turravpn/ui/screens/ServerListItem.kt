/*
 * Renders one server row in a lazy list and wires its taps to the repository. A tap selects the
 * server in Manual mode, then reapplies the tunnel if it is running, and the star toggles a
 * favourite.
 */
package net.drabevik.turravpn.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import net.drabevik.turravpn.core.model.ConnectionMode
import net.drabevik.turravpn.core.model.Server
import net.drabevik.turravpn.state.AppRepository
import net.drabevik.turravpn.vpn.TunnelController

@Composable
internal fun LazyItemScope.ServerListItem(
    index: Int,
    items: List<Server>,
    repo: AppRepository,
    ctx: Context,
    pings: State<Map<String, Int?>>,
    modeState: State<ConnectionMode>,
    selected: State<Server?>,
    favTick: MutableIntState,
) {
    // Index must lie within items; the ping is looked up by the server's tag, so a tag missing
    // from the map gives a null ping.
    val s = items[index]
    // The row counts as selected only in Manual mode with a matching tag, so no server row is
    // selected in Smart mode; incrementing favTick after a toggle gives code that reads it a state
    // change to recompose on.
    ServerRow(
        server = s,
        ping = pings.value[s.tag],
        selected = modeState.value == ConnectionMode.Manual &&
                    selected.value?.tag == s.tag,
        favorite = repo.isFavorite(s.tag),
        onClick = { repo.selectServer(s, ConnectionMode.Manual)
                    TunnelController.reapplyIfRunning(ctx, repo) },
        onStarClick = { repo.toggleFavorite(s.tag); favTick.intValue++ },
    )
}
