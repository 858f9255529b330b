package net.drabevik.turravpn.core.subscription

/** Categories of subscription failures. */
enum class SubscriptionErrorKind {
    Network,
    InvalidUrl,
    InvalidFormat,
    Expired,
    Empty,
}
