/*
 * Enumerates the five app flow states, from Loading through Main.
 */
package net.drabevik.turravpn.state

enum class AppFlow { Loading, Welcome, Activation, NoSubscription, Main }
