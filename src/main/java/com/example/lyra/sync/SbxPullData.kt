/*
 * Holds one pulled sync snapshot as a data class: a timestamp string plus one list per record
 * type. It has no behavior beyond the equals, hashCode, copy and toString that Kotlin generates.
 */
package com.example.lyra.sync

import com.example.lyra.data.models.BriefingRecord
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.DocumentAttachment
import com.example.lyra.data.models.FieldNote
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.RentPayment
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.SubscriptionItem
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.data.models.TrackedWeatherLocation
import com.example.lyra.data.models.UpmaRateRecord

/**
 * The timestamp and the first four lists must be passed when the object is built. The other eleven
 * lists default to empty lists, so a caller that leaves a collection out gets an empty list, never
 * null.
 */
data class SbxPullData(
    val syncTimestamp: String,
    val people: List<SyncPerson>,
    val events: List<MultiDayEvent>,
    val rentPayments: List<RentPayment>,
    val recentBriefings: List<BriefingRecord>,
    val weatherLocations: List<TrackedWeatherLocation> = emptyList(),
    val specialAttention: List<SpecialAttentionItem> = emptyList(),
    val financialAssets: List<TrackedFinancialAsset> = emptyList(),
    val checklistItems: List<ChecklistItem> = emptyList(),
    val reminders: List<ReminderItem> = emptyList(),
    val fieldNotes: List<FieldNote> = emptyList(),
    val permitsLicenses: List<PermitLicenseItem> = emptyList(),
    val subscriptions: List<SubscriptionItem> = emptyList(),
    val documentAttachments: List<DocumentAttachment> = emptyList(),
    val osintDispatches: List<OsintDispatch> = emptyList(),
    val upmaRates: List<UpmaRateRecord> = emptyList()
)
