/*
 * Defines an enum with exactly two connection modes, Smart and Manual.
 */
package net.drabevik.turravpn.core.model

enum class ConnectionMode { Smart, Manual }
