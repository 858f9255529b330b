package net.drabevik.turravpn.ui.components

import net.drabevik.turravpn.core.model.ConnectionMode
import net.drabevik.turravpn.core.model.Server

/** List state and callbacks for the server list. */
class ServerListModel(
  val servers: List<Server>,
  val query: String,
  val mode: ConnectionMode,
  val selectedTag: String?,
  val pings: Map<String, Int>,
  val pinging: Boolean,
  val isFavorite: (String) -> Boolean,
  val smartSubtitle: String,
  val onSmart: () -> Unit,
  val onSelect: (Server) -> Unit,
  val onLocked: (Server) -> Unit,
  val onFavorite: (Server) -> Unit,
)
