package net.drabevik.turravpn.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import net.drabevik.turravpn.core.model.Server

/** Restarts the server list item with the captured arguments when its scope is recomposed. */
class ServerListItemLambda13(
  private val server: Server,
  private val ping: Int?,
  private val selected: Boolean,
  private val favorite: Boolean,
  private val locked: Boolean,
  private val modifier: Modifier,
  private val onClick: () -> Unit,
  private val onFavorite: () -> Unit,
  private val changed: Int,
  private val defaults: Int
) : Function2<Composer, Int, Unit> {
  /**
   * The incoming flags are ignored; the captured flags are passed with bit 0 set so the restarted
   * call recomposes instead of skipping, and defaults is passed unchanged.
   */
  override operator fun invoke(composer: Composer, flags: Int) {
    ServerListItem(server, ping, selected, favorite, locked, modifier, onClick, onFavorite,
        composer, updateChangedFlags(changed or 0b0001), defaults)
  }
}
