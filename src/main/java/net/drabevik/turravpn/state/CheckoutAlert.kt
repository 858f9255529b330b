/*
 * Pairs a message string with the AlertType that classifies it.
 */
package net.drabevik.turravpn.state

data class CheckoutAlert(val message: String, val type: AlertType)
