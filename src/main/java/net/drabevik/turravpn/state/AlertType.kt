/*
 * Classifies an alert as an error, a success or plain information.
 */
package net.drabevik.turravpn.state

enum class AlertType { Error, Success, Info }
