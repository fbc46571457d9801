/*
 * Pairs a SyncState with a message; host and timestamp default to null.
 */
package com.example.lyra.sync

data class SyncReport(
    val state:              SyncState,
    val message:            String,
    val connectedHost:      String? = null,
    val lastSyncTimestamp:  String? = null
)
