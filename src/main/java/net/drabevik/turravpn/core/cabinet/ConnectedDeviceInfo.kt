/*
 * Describes a connected device by hwid, with optional name and platform.
 */
package net.drabevik.turravpn.core.cabinet

data class ConnectedDeviceInfo(val hwid: String, val name: String?, val platform: String?)
