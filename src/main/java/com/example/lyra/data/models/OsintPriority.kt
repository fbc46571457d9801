package com.example.lyra.data.models

// Dispatch precedence, highest first.
enum class OsintPriority {
    /**
     * Declaration order sets ordinal and compareTo, so FLASH sorts before ROUTINE; reordering
     * changes sorting.
     */
    FLASH,
    PRIORITY,
    ROUTINE
}
