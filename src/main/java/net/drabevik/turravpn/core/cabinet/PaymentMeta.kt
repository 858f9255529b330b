/*
 * Groups a payment method with its payment id and payment URL.
 */
package net.drabevik.turravpn.core.cabinet

data class PaymentMeta(val method: String, val paymentId: String, val paymentUrl: String)
