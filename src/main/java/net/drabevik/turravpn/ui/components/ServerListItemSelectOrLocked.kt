/*
 * Bound click callback: locked servers go to the model's locked handler, all others to select.
 */
package net.drabevik.turravpn.ui.components

import net.drabevik.turravpn.core.model.Server

internal class ServerListItemSelectOrLocked(
  private val server: Server,
  private val model: ServerListModel
) : Function0<Unit> {
  override operator fun invoke() {
    if (server.isLocked) model.onLocked(server) else model.onSelect(server)
  }
}
