/*
 * Lists the two guest plan phases: Period, then Devices.
 */
package net.drabevik.turravpn.core.cabinet

enum class GuestPlanPhase { Period, Devices }
