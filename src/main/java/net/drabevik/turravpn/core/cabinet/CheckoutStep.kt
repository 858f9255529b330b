/*
 * Lists four checkout stages, declared in order from Login to Done.
 */
package net.drabevik.turravpn.core.cabinet

enum class CheckoutStep { Login, Tariff, Payment, Done }
