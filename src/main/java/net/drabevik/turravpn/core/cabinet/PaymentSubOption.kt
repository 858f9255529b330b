package net.drabevik.turravpn.core.cabinet

/** A variant inside a payment method (e.g. SBP or card at one provider), sent as payment_option. */
data class PaymentSubOption(val id: String, val name: String)
