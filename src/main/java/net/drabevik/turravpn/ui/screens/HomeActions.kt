/*
 * Holds the refresh and ping busy flags alongside the callbacks that start each action.
 */
package net.drabevik.turravpn.ui.screens

internal class HomeActions(
    val refreshing: Boolean,
    val pinging: Boolean,
    val onRefresh: () -> Unit,
    val onPing: () -> Unit,
)
