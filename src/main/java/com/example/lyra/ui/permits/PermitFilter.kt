/*
 * Lists four permit filter options, with ALL declared first.
 */
package com.example.lyra.ui.permits

enum class PermitFilter {
    ALL,
    EXPIRING_SOON,
    ACTIVE,
    EXPIRED,
}
