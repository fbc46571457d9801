/*
 * Runs one sync round against an SBX host and summarizes the outcome as a SyncReport. The round
 * always follows the same order: probe hosts with SbxSyncClient.checkStatus until one succeeds,
 * read every local table through dbHelper, push that snapshot, pull the merged data back, then
 * write each pulled record into the local database. Any failed stage ends the round with an
 * OFFLINE or ERROR report and skips the later stages, so a failed push never leads to a pull. All
 * database and network work runs on Dispatchers.IO.
 */
package com.example.lyra.sync

import android.content.Context
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.RelationshipClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds only read-only fields, so each performBidirectionalSync call starts fresh and probes hosts
 * again.
 */
class SbxSyncManager(
    private val dbHelper: LyraDatabaseHelper,
    private val context: Context? = null
) {

    // Candidate hosts, tried in this order
    private val candidateHosts = listOf(
        "10.0.0.62",
        "10.0.0.235",
        "10.0.0.236",
        "10.0.2.2",     // Android emulator loopback
        "127.0.0.1"     // localhost
    )

    /**
     * Performs full bidirectional sync.
     * Tries each candidate host until one responds.
     * If a custom host is given, it is tried first.
     */
    suspend fun performBidirectionalSync(customHost: String? = null): SyncReport =
        withContext(Dispatchers.IO) {
            val hostsToTry = if (!customHost.isNullOrBlank()) {
                listOf(customHost) + candidateHosts.filter { it != customHost }
            } else {
                candidateHosts
            }

            // Find a reachable host
            var activeHost: String? = null
            // Only the error of the last failing host is kept, so the offline message explains why
            // the final candidate failed, or says "offline" if that failure carried no exception.
            var lastError: Throwable? = null
            for (host in hostsToTry) {
                // Hosts are probed one at a time; the first success wins and later hosts are never
                // contacted.
                val status = SbxSyncClient.checkStatus(host)
                if (status.isSuccess) {
                    activeHost = host
                    break
                }
                lastError = status.exceptionOrNull()
            }

            // No local data is read or changed when no host answers, and connectedHost is not set
            // in this report.
            if (activeHost == null) {
                return@withContext SyncReport(
                    state = SyncState.OFFLINE,
                    message = "SBX unreachable (${lastError?.message ?: "offline"}). Operating in Local Mode."
                )
            }

            // 1. Gather local data
            val localPeople = dbHelper.getAllPeopleWithDates()
            val localEvents = dbHelper.getAllEvents()
            val localRent = dbHelper.getAllRentPayments()
            // Briefings are read with a limit of 50, so the push may not include all of them.
            val localBriefings = dbHelper.getRecentBriefings(limit = 50)
            val localWeather = dbHelper.getAllWeatherLocations()
            val localAttention = dbHelper.getAllSpecialAttention()
            val localAssets = dbHelper.getAllFinancialAssets()
            val localChecklist = dbHelper.getAllChecklistItems()
            val localReminders = dbHelper.getAllReminders()
            val localFieldNotes = dbHelper.getAllFieldNotes()
            val localPermits = dbHelper.getAllPermits()
            val localSubscriptions = dbHelper.getAllSubscriptions()
            val localAttachments = dbHelper.getAllAttachments()
            val localUpma = dbHelper.getUpmaRateHistory(30)
            // Person deletions are pushed as two separate lists, ids and names, alongside the live
            // records.
            val localTombstonesIds = dbHelper.getTombstonedPersonIds()
            val localTombstonesNames = dbHelper.getTombstonedPersonNames()

            // 2. Push local data up to SBX
            val pushRes = SbxSyncClient.push(
                host = activeHost,
                people = localPeople,
                events = localEvents,
                rentPayments = localRent,
                briefings = localBriefings,
                weatherLocations = localWeather,
                specialAttention = localAttention,
                financialAssets = localAssets,
                checklistItems = localChecklist,
                reminders = localReminders,
                fieldNotes = localFieldNotes,
                permitsLicenses = localPermits,
                subscriptions = localSubscriptions,
                documentAttachments = localAttachments,
                upmaRates = localUpma,
                deletedPersonIds = localTombstonesIds,
                deletedPersonNames = localTombstonesNames
            )

            // Because the push comes before the pull, the pulled data is fetched after the server
            // has received this device's records; on failure the round stops before anything local
            // is overwritten.
            if (pushRes.isFailure) {
                return@withContext SyncReport(
                    state = SyncState.ERROR,
                    message = "Push to SBX failed: ${pushRes.exceptionOrNull()?.message}",
                    connectedHost = activeHost
                )
            }

            // 3. Pull merged data down from SBX
            val pullRes = SbxSyncClient.pull(activeHost)
            if (pullRes.isFailure) {
                return@withContext SyncReport(
                    state = SyncState.ERROR,
                    message = "Pull from SBX failed: ${pullRes.exceptionOrNull()?.message}",
                    connectedHost = activeHost
                )
            }

            // getOrThrow cannot throw here because the failure case already returned above.
            val pulledData = pullRes.getOrThrow()

            // 4. Save pulled data to local database (idempotent upsert)
            for (person in pulledData.people) {
                // A person tombstoned locally, matched by id or by display name, is skipped, so a
                // pull does not restore someone deleted on this device.
                if (!dbHelper.isPersonTombstoned(person.id, person.displayName)) {
                    // A relationshipClass string that is not a RelationshipClass constant name
                    // makes valueOf throw, and the person is then stored as FRIEND instead of
                    // failing the round.
                    dbHelper.upsertPersonFromSync(
                        id = person.id,
                        displayName = person.displayName,
                        fullName = person.fullName,
                        relationshipClass = try { RelationshipClass.valueOf(person.relationshipClass) } catch (e: Exception) { RelationshipClass.FRIEND },
                        notes = person.notes,
                        month = person.month,
                        day = person.day,
                        year = person.year
                    )
                }
            }
            // These tables are written with no tombstone check; an exception from any helper
            // leaves records already written in place and propagates out of this call instead of
            // producing a report.
            for (event in pulledData.events) {
                dbHelper.upsertEventFromSync(event)
            }
            for (rent in pulledData.rentPayments) {
                dbHelper.upsertRentPaymentFromSync(rent)
            }
            for (b in pulledData.recentBriefings) {
                dbHelper.insertOrIgnoreBriefing(b)
            }
            for (weather in pulledData.weatherLocations) {
                dbHelper.upsertWeatherLocationFromSync(weather)
            }
            for (attention in pulledData.specialAttention) {
                dbHelper.upsertSpecialAttentionFromSync(attention)
            }
            for (asset in pulledData.financialAssets) {
                dbHelper.upsertFinancialAssetFromSync(asset)
            }
            for (item in pulledData.checklistItems) {
                dbHelper.upsertChecklistItemFromSync(item)
            }
            for (reminder in pulledData.reminders) {
                dbHelper.upsertReminderFromSync(reminder)
            }
            for (note in pulledData.fieldNotes) {
                dbHelper.upsertFieldNoteFromSync(note)
            }
            for (permit in pulledData.permitsLicenses) {
                dbHelper.upsertPermitFromSync(permit)
            }
            for (sub in pulledData.subscriptions) {
                dbHelper.upsertSubscriptionFromSync(sub)
            }
            for (doc in pulledData.documentAttachments) {
                dbHelper.upsertAttachmentFromSync(doc)
            }
            // OSINT dispatches are only pulled; the push above sends none.
            for (osint in pulledData.osintDispatches) {
                dbHelper.upsertOsintDispatchFromSync(osint)
            }
            for (upma in pulledData.upmaRates) {
                dbHelper.insertOrUpdateUpmaRate(upma)
            }

            // The reported timestamp comes from the pulled payload, not from the device clock.
            return@withContext SyncReport(
                state = SyncState.SYNCED,
                message = "Synchronized with SBX ($activeHost)",
                connectedHost = activeHost,
                lastSyncTimestamp = pulledData.syncTimestamp
            )
        }

}
