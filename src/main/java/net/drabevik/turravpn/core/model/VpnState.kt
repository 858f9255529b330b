package net.drabevik.turravpn.core.model

/** Coarse tunnel lifecycle state. */
enum class VpnState { Disconnected, Connecting, Connected, Disconnecting, Error }
