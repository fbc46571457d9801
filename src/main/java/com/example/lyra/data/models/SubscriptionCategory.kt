/*
 * Fixed set of subscription categories, each mapped to a human-readable label, with OTHER as the
 * catch-all.
 */
package com.example.lyra.data.models

enum class SubscriptionCategory {
    DIGITAL_SERVICES,
    SOFTWARE_DEV,
    STREAMING_MEDIA,
    INFRASTRUCTURE_CLOUD,
    UTILITIES_TELECOM,
    HEALTH_FITNESS,
    MEMBERSHIP_ORG,
    FINANCIAL_SECURITY,
    OTHER;

    /**
     * The when expression covers every constant with no else branch, so adding a constant without
     * a label fails to compile.
     */
    fun displayName(): String {
        return when (this) {
            DIGITAL_SERVICES -> "Digital Services"
            SOFTWARE_DEV -> "Software & Dev Tools"
            STREAMING_MEDIA -> "Streaming & Entertainment"
            INFRASTRUCTURE_CLOUD -> "Cloud & Infrastructure"
            UTILITIES_TELECOM -> "Utilities & Telecom"
            HEALTH_FITNESS -> "Health & Fitness"
            MEMBERSHIP_ORG -> "Membership & Clubs"
            FINANCIAL_SECURITY -> "Finance & Security"
            OTHER -> "General / Other"
        }
    }
}
