/*
 * Enumerates three rule kinds: daily, biweekly on Sunday, and custom rent.
 */
package com.example.lyra.data.models

enum class RuleType {
    DAILY,
    BIWEEKLY_SUNDAY,
    CUSTOM_RENT
}
