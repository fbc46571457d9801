/*
 * Billing states that SubscriptionItem.status chooses among for a subscription.
 */
package com.example.lyra.data.models

enum class SubscriptionStatus {
    ACTIVE,
    RENEWING_SOON,
    DUE_TODAY,
    PAST_DUE,
    PAUSED
}
