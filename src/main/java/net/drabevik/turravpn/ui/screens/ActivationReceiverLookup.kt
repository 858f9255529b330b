/*
 * Starts a Happ device receiver, returning null when tryStart returns null or throws anything,
 * errors included.
 */
package net.drabevik.turravpn.ui.screens

import net.drabevik.turravpn.core.activation.HappDeviceReceiver

private object ActivationReceiverLookup {
    fun start(): HappDeviceReceiver? {
        return try {
            HappDeviceReceiver.tryStart()
        } catch (e: Throwable) {
            null
        }
    }
}
