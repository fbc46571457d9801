package com.example.lyra.sync

import com.example.lyra.data.models.BriefingRecord
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.DocumentAttachment
import com.example.lyra.data.models.FieldNote
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.RentPayment
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.SubscriptionItem
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.data.models.TrackedWeatherLocation
import com.example.lyra.data.models.UpmaRateRecord

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object SbxSyncClient {
    const val DEFAULT_HOST = "10.0.0.62"
    const val DEFAULT_PORT = 8443

    // The hub is reachable on one of two known addresses; the other one is tried as a fallback.
    fun getCandidateHosts(host: String): List<String> {
        val hosts = mutableListOf(host)
        if (host.contains("10.0.0.62")) {
            hosts.add("10.0.0.236")
        } else if (host.contains("10.0.0.236")) {
            hosts.add("10.0.0.62")
        }
        // distinct drops the duplicate when the fallback equals the given host, so no host is
        // tried twice.
        return hosts.distinct()
    }

    /**
     * Probes /api/status on each candidate host in turn and returns the first HTTP 200 as
     * SbxStatus. Each attempt can take up to timeoutMs to connect plus timeoutMs to read, so two
     * unreachable hosts can take about 4 x 3500 = 14000 ms before the call fails.
     */
    suspend fun checkStatus(
        host: String = DEFAULT_HOST,
        port: Int = DEFAULT_PORT,
        timeoutMs: Int = 3500
    ): Result<SbxStatus> = withContext(Dispatchers.IO) {
        val candidates = getCandidateHosts(host)
        var lastError: Exception? = null
        for (h in candidates) {
            try {
                val urlStr = "http://$h:$port/api/status"
                val url = URL(urlStr)
                val connection = url.openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    setRequestProperty("Accept", "application/json")
                }
                val code = connection.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()
                    connection.disconnect()

                    val json = JSONObject(response)
                    // Missing keys get default values: status falls back to "ONLINE", host falls
                    // back to the host that answered, and a missing "database" object makes every
                    // count 0.
                    val db = json.optJSONObject("database") ?: JSONObject()
                    val status = SbxStatus(
                        status = json.optString("status", "ONLINE"),
                        service = json.optString("service", "LYRA Hub"),
                        serverTime = json.optString("serverTime", ""),
                        host = json.optString("host", h),
                        peopleCount = db.optInt("peopleCount", 0),
                        activeEventsCount = db.optInt("activeEventsCount", 0),
                        rentPaymentsCount = db.optInt("rentPaymentsCount", 0),
                        briefingsCount = db.optInt("briefingsCount", 0),
                        osintCount = db.optInt("osintCount", 0)
                    )
                    // The first host that answers with 200 wins; later candidates are never
                    // contacted.
                    return@withContext Result.success(status)
                } else {
                    connection.disconnect()
                    // A non-200 reply is not returned right away. It is kept as lastError and the
                    // next candidate is tried.
                    lastError = Exception("HTTP $code from SBX Hub ($h)")
                }
            } catch (e: Exception) {
                // A malformed JSON body also lands here, so it moves on to the next candidate just
                // like a connection failure.
                lastError = e
            }
        }
        // lastError holds only the failure from the last host tried; errors from earlier hosts are
        // dropped.
        Result.failure(lastError ?: Exception("Could not connect to SBX Hub at $host"))
    }

    /**
     * Runs on Dispatchers.IO, so it is safe to call from the main thread. The whole call,
     * including any host fallback, is handled by pullFromHub.
     */
    suspend fun pull(
        host: String = DEFAULT_HOST,
        port: Int = DEFAULT_PORT,
        timeoutMs: Int = 6000
    ): Result<SbxPullData> = withContext(Dispatchers.IO) {
        return@withContext pullFromHub(host, port, timeoutMs)
    }

    /**
     * Every list is passed to pushToHub unchanged. The deleted-person ids and names go along with
     * the records so removals can reach the hub in the same request.
     */
    suspend fun push(
        host: String = DEFAULT_HOST,
        port: Int = DEFAULT_PORT,
        people: List<Pair<Person, SignificantDate?>>,
        events: List<MultiDayEvent>,
        rentPayments: List<RentPayment>,
        briefings: List<BriefingRecord>,
        weatherLocations: List<TrackedWeatherLocation> = emptyList(),
        specialAttention: List<SpecialAttentionItem> = emptyList(),
        financialAssets: List<TrackedFinancialAsset> = emptyList(),
        checklistItems: List<ChecklistItem> = emptyList(),
        reminders: List<ReminderItem> = emptyList(),
        fieldNotes: List<FieldNote> = emptyList(),
        permitsLicenses: List<PermitLicenseItem> = emptyList(),
        subscriptions: List<SubscriptionItem> = emptyList(),
        documentAttachments: List<DocumentAttachment> = emptyList(),
        upmaRates: List<UpmaRateRecord> = emptyList(),
        deletedPersonIds: List<Long> = emptyList(),
        deletedPersonNames: List<String> = emptyList(),
        timeoutMs: Int = 8000
    ): Result<String> = withContext(Dispatchers.IO) {
        return@withContext pushToHub(
            people = people,
            deletedPersonIds = deletedPersonIds,
            deletedPersonNames = deletedPersonNames,
            events = events,
            rentPayments = rentPayments,
            briefings = briefings,
            weatherLocations = weatherLocations,
            specialAttention = specialAttention,
            financialAssets = financialAssets,
            checklistItems = checklistItems,
            reminders = reminders,
            fieldNotes = fieldNotes,
            permitsLicenses = permitsLicenses,
            subscriptions = subscriptions,
            documentAttachments = documentAttachments,
            upmaRates = upmaRates,
            host = host,
            port = port,
            timeoutMs = timeoutMs
        )
    }
}
