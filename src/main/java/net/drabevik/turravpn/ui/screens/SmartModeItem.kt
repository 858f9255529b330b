/*
 * Shows the smart auto-selection choice as a list row, marked selected whenever the mode is Smart.
 */
package net.drabevik.turravpn.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import net.drabevik.turravpn.core.model.ConnectionMode
import net.drabevik.turravpn.state.AppRepository
import net.drabevik.turravpn.vpn.TunnelController

@Composable
internal fun LazyItemScope.SmartModeItem(
    repo: AppRepository,
    ctx: Context,
    modeState: State<ConnectionMode>,
) {
        // A tap first switches the repository to smart selection, then asks TunnelController to
        // reapply, so a running tunnel picks up the new mode.
        SmartRow(
            title = "Умный автовыбор",
            subtitle = "Сам находит рабочий сервер для вашей сети",
            selected = modeState.value == ConnectionMode.Smart,
            onClick = { repo.useSmart(); TunnelController.reapplyIfRunning(ctx, repo) },
        )
}
