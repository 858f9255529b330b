/*
 * Enumerates the three styles available to badges in UI components.
 */
package net.drabevik.turravpn.ui.components

enum class BadgeStyle { Brand, Hot, Save }
