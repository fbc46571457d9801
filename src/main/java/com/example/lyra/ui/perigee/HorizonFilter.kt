/*
 * Lists four horizon filter options, declared from NEXT_30_DAYS to ALL_PEOPLE.
 */
package com.example.lyra.ui.perigee

enum class HorizonFilter {
    NEXT_30_DAYS,
    THIS_WEEK,
    TODAY,
    ALL_PEOPLE
}
