/*
 * Carries a failure category and whether the operation may be retried.
 */
package net.drabevik.turravpn.core.subscription

class SubscriptionException(
    val kind: SubscriptionErrorKind,
    message: String,
    val retryable: Boolean = false,
) : Exception(message)
