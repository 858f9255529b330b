/*
 * No-argument callback that passes its captured server to the model's favorite handler.
 */
package net.drabevik.turravpn.ui.components

import net.drabevik.turravpn.core.model.Server

internal class FavoriteServerItemFavorite(
  private val model: ServerListModel,
  private val server: Server
) : Function0<Unit> {
  override operator fun invoke() {
    model.onFavorite(server)
  }
}
