package net.drabevik.turravpn.core.model

/** Tunnel configuration: config JSON, connection mode and the optionally selected server tag. */
data class VpnConfig(
    val configJson: String,
    val mode: ConnectionMode,
    val selectedServerTag: String?,
)
