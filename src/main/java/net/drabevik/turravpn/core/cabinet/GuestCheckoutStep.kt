/*
 * Lists three guest checkout stages, declared from Plan to Done.
 */
package net.drabevik.turravpn.core.cabinet

enum class GuestCheckoutStep { Plan, Payment, Done }
