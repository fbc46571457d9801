package com.example.lyra.sync

/**
 * Declaration order is the ordinal order, so reordering changes any ordinal-based use.
 */
enum class SyncState {
    IDLE,       // No operation in progress
    SYNCING,    // Sync in progress
    SYNCED,     // Last sync completed successfully
    OFFLINE,    // Not connected
    ERROR       // Last sync attempt failed
}
