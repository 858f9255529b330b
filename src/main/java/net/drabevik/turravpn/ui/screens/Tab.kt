/*
 * Lists the app's tabs, each pairing a title with an outlined icon.
 */
package net.drabevik.turravpn.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Ordinals follow declaration order, Home 0, Subscription 1, Settings 2, so reordering the
 * constants changes any ordinal-based lookup.
 */
internal enum class Tab(val title: String, val icon: ImageVector) {
    Home("Главная", Icons.Outlined.Home),
    Subscription("Подписка", Icons.Outlined.WorkspacePremium),
    Settings("Настройки", Icons.Outlined.Settings),
}
