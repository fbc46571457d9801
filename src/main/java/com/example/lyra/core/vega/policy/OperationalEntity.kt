package com.example.lyra.core.vega.policy

/**
 * The account a rate record was priced for.
 */
enum class OperationalEntity {
    ALPINE_ACCOUNT
}
