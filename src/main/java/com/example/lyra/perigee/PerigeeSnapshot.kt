/*
 * Bundles one reference date's derived perigee states with the raw lists they came from, so a
 * consumer can read the rent, laundry, medicine, birthday and event results together with the
 * people, events, payments and checklist data behind them. The trailing lists default to empty and
 * the subscription metrics to null, so callers without those sources can still build a snapshot.
 */
package com.example.lyra.perigee

import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RentPayment
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.SubscriptionItem
import java.time.LocalDate

data class PerigeeSnapshot(
    val referenceDate: LocalDate,
    val birthdayHorizons: BirthdayHorizons,
    val eventHorizons: EventHorizons,
    val rentState: RentState,
    val laundryState: LaundryState,
    val medicineState: MedicineState,
    val personalSpecialAttention: List<SpecialAttentionItem>,
    val allPeople: List<Pair<Person, SignificantDate>>,
    val allEvents: List<MultiDayEvent>,
    val checklistItems: List<ChecklistItem> = emptyList(),
    val allRentPayments: List<RentPayment> = emptyList(),
    val permitsLicenses: List<PermitLicenseItem> = emptyList(),
    val subscriptions: List<SubscriptionItem> = emptyList(),
    val subscriptionMetrics: SubscriptionMetrics? = null
)
