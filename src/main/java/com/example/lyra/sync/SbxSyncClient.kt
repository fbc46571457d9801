/*
 * Synchronizes the app's local records with a hub server over HTTP and JSON, trying a list of
 * candidate hosts in order until one answers. getCandidateHosts turns the given host into that
 * list. Each network call (checkStatus, pull, push) walks the list and keeps the last error, so a
 * failure reports what happened on the final host tried. The suspend entry points only switch to
 * Dispatchers.IO and delegate: pull goes to pullFromHub, which parses one JSON document into model
 * lists, and push goes to pushToHub, which serializes model lists into one JSON payload and POSTs
 * it. The object holds no mutable state, so separate calls share only the two constants.
 */
package com.example.lyra.sync

import com.example.lyra.data.models.AttentionCategory
import com.example.lyra.data.models.AttentionScope
import com.example.lyra.data.models.BillingCycle
import com.example.lyra.data.models.BriefingRecord
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.DocumentAttachment
import com.example.lyra.data.models.EventCategory
import com.example.lyra.data.models.FieldNote
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.OsintDispatch
import com.example.lyra.data.models.OsintPriority
import com.example.lyra.data.models.OsintSource
import com.example.lyra.data.models.PermitCategory
import com.example.lyra.data.models.PermitLicenseItem
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.data.models.ReminderTriggerType
import com.example.lyra.data.models.RentPayment
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.data.models.SpecialAttentionItem
import com.example.lyra.data.models.SubscriptionCategory
import com.example.lyra.data.models.SubscriptionItem
import com.example.lyra.data.models.TrackedFinancialAsset
import com.example.lyra.data.models.TrackedWeatherLocation
import com.example.lyra.data.models.UpmaRateRecord
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields besides the two constants. Every method builds its own connection, reader and
 * JSON objects, so concurrent calls from different coroutines share nothing through this object.
 */
object SbxSyncClient {
    /**
     * Default hub address for all three public calls. getCandidateHosts recognizes it and appends
     * its alternate, so callers that rely on the default get the fallback host without asking for
     * it.
     */
    const val DEFAULT_HOST = "10.0.0.62"
    /**
     * Port shared by every candidate host. The fallback changes only the host and never the port,
     * and every URL built with it uses the http scheme.
     */
    const val DEFAULT_PORT = 8443

    // The hub is reachable on one of two known addresses; the other one is tried as a fallback.
    fun getCandidateHosts(host: String): List<String> {
        // The caller's host always stays first. The fallback is only contacted after the given
        // host throws or answers with a rejected status code.
        val hosts = mutableListOf(host)
        // Matching is by substring, so a host string that merely contains one of the two known
        // addresses still gets the other one appended. A host that contains neither yields a
        // one-element list.
        if (host.contains("10.0.0.62")) {
            hosts.add("10.0.0.236")
        } else if (host.contains("10.0.0.236")) {
            hosts.add("10.0.0.62")
        }
        // distinct() keeps first occurrences, so the list has one or two entries and the retry
        // loops never contact the same host string twice.
        return hosts.distinct()
    }

    /**
     * Probes GET /api/status on each candidate, using the same short timeout (3500 ms by default)
     * for connect and read, and returns the first HTTP 200 answer parsed into SbxStatus. Non-200
     * codes and thrown exceptions such as a refused connection, a timeout or malformed JSON are
     * recorded, and the next host is tried. Result.failure comes back only after every candidate
     * has failed.
     */
    suspend fun checkStatus(
        host: String = DEFAULT_HOST,
        port: Int = DEFAULT_PORT,
        timeoutMs: Int = 3500
    ): Result<SbxStatus> = withContext(Dispatchers.IO) {
        val candidates = getCandidateHosts(host)
        // Overwritten on each failed attempt, so the error that is finally returned describes the
        // last candidate tried rather than the first.
        var lastError: Exception? = null
        for (h in candidates) {
            try {
                val url = URL("http://$h:$port/api/status")
                val connection = url.openConnection() as HttpURLConnection
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    setRequestProperty("Accept", "application/json")
                }
                // Reading responseCode is what actually connects and sends the request. A refused
                // connection or a connect or read timeout throws here and is handled by the catch
                // below.
                val code = connection.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    // The body is read only on HTTP 200, and the whole response is buffered into
                    // one string before any parsing starts.
                    val reader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = reader.readText()
                    reader.close()
                    connection.disconnect()

                    // A body that is not a JSON object throws here. The catch treats this exactly
                    // like a network failure and moves on to the next candidate.
                    val json = JSONObject(response)
                    // A missing or non-object "database" field becomes an empty object. Every
                    // count below then falls back to 0 instead of failing the status check.
                    val db = json.optJSONObject("database") ?: JSONObject()
                    // Every field has a default, so even a bare {} body yields a status: "ONLINE",
                    // the default service name, an empty serverTime, the candidate that answered
                    // as host, and five zero counts.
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
                    // Returning here leaves the loop, so once one host has answered 200 no later
                    // candidate is contacted.
                    return@withContext Result.success(status)
                } else {
                    connection.disconnect()
                    // A non-200 answer does not throw. Its status code and the host that sent it
                    // go into the message, so the caller can tell which address replied and how.
                    lastError = Exception("HTTP $code from SBX Hub ($h)")
                }
            } catch (e: Exception) {
                lastError = e
            }
        }
        // Reached only after all candidates failed. The error carried is whatever the final host
        // produced, because each failure overwrote lastError.
        Result.failure(lastError ?: Exception("Could not connect to SBX Hub at $host"))
    }

    /**
     * Fetches the hub's full data set with a 6000 ms default timeout. Both the network call and
     * the JSON parsing in pullFromHub run on Dispatchers.IO, so callers do not need to switch
     * threads themselves.
     */
    suspend fun pull(
        host: String = DEFAULT_HOST,
        port: Int = DEFAULT_PORT,
        timeoutMs: Int = 6000
    ): Result<SbxPullData> = withContext(Dispatchers.IO) {
        // pullFromHub is a blocking function, and the surrounding withContext keeps it off the
        // caller's dispatcher.
        return@withContext pullFromHub(host, port, timeoutMs)
    }

    /**
     * Uploads local records with an 8000 ms default timeout. people, events, rentPayments and
     * briefings must be passed, and every other collection defaults to empty. An empty collection
     * is still sent as an empty JSON array, but empty deletion lists are left out of the payload
     * entirely.
     */
    suspend fun push(
        host: String = DEFAULT_HOST,
        port: Int = DEFAULT_PORT,
        people: List<Pair<Person, SignificantDate>>,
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
        // Named arguments keep the reordering against pushToHub's parameter list explicit:
        // deletions come second there and host and port come last. On success the String is the
        // hub's raw response body.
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

    /**
     * Tries GET /api/sync/pull on each candidate and parses the body into SbxPullData, one section
     * per entity type. Each section reads a top-level array and treats a missing array as empty,
     * so a response lacking some sections still parses. Most fields are read with fallbacks: two
     * key spellings, a fixed constant when an enum name does not match, and integer 1/0 flags
     * accepted alongside JSON booleans. Any exception in any section discards everything parsed
     * from that host and moves on to the next candidate.
     */
    private fun pullFromHub(
        host: String,
        port: Int,
        timeoutMs: Int
    ): Result<SbxPullData> {
        // Holds the error from the most recent failed candidate, either a non-200 status message
        // or a thrown exception.
        var lastException: Exception? = null
        val candidates = SbxSyncClient.getCandidateHosts(host)
        for (cand in candidates) {
            try {
                // The fully qualified java.net and org.json names here refer to the same classes
                // that are imported at the top of the file.
                val url = java.net.URL("http://${cand}:${port}/api/sync/pull")
                val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = timeoutMs
                    readTimeout = timeoutMs
                    setRequestProperty("Accept", "application/json")
                }
                val code = conn.responseCode
                // Push accepts any 2xx status, but pull requires exactly 200. A 204 or any other
                // success code counts as a failure for this host, and the loop moves on.
                if (code != 200) {
                    conn.disconnect()
                    lastException = Exception("HTTP $code from SBX Hub on pull ($cand)")
                    // continue skips parsing and goes on to the next candidate. The connection has
                    // already been disconnected.
                    continue
                }
                val reader = java.io.BufferedReader(java.io.InputStreamReader(conn.inputStream))
                val responseStr = reader.readText()
                reader.close()
                conn.disconnect()

                // Parsing happens inside the same try as the request. Malformed JSON from the
                // first host therefore causes a retry against the fallback host rather than an
                // immediate failure.
                val root = org.json.JSONObject(responseStr)
                // A missing syncTimestamp becomes an empty string, not null.
                val timestamp = root.optString("syncTimestamp", "")

                // Parse people
                val peopleList = ArrayList<SyncPerson>()
                // This section and the next few read snake_case keys only. getJSONObject throws if
                // an array element is not an object, which aborts this host.
                val peopleArr = root.optJSONArray("people") ?: org.json.JSONArray()
                for (i in 0 until peopleArr.length()) {
                    val p = peopleArr.getJSONObject(i)
                    // fullName and year become null when their key is either absent or explicitly
                    // JSON null, because isNull covers both cases. month and day default to 1.
                    // relationshipClass is kept as the raw string, while push sends the enum's
                    // name.
                    peopleList.add(
                        SyncPerson(
                            id = p.optLong("id"),
                            displayName = p.optString("display_name"),
                            fullName = if (p.isNull("full_name")) null else p.getString("full_name"),
                            relationshipClass = p.optString("relationship_class", "FRIEND"),
                            notes = p.optString("notes", ""),
                            month = p.optInt("month", 1),
                            day = p.optInt("day", 1),
                            year = if (p.isNull("year")) null else p.getInt("year")
                        )
                    )
                }

                // Parse events
                val eventsList = ArrayList<MultiDayEvent>()
                val eventsArr = root.optJSONArray("events") ?: org.json.JSONArray()
                for (i in 0 until eventsArr.length()) {
                    val e = eventsArr.getJSONObject(i)
                    // An unknown or missing category name becomes VACATION instead of failing the
                    // row. is_active is read as an integer: 1 means active, and a missing key
                    // defaults to 1, so the event counts as active.
                    eventsList.add(
                        MultiDayEvent(
                            id = e.optLong("id"),
                            title = e.optString("title"),
                            startDate = e.optString("start_date"),
                            endDate = e.optString("end_date"),
                            category = try { EventCategory.valueOf(e.optString("category", "VACATION")) } catch (ex: Exception) { EventCategory.VACATION },
                            location = if (e.isNull("location")) null else e.getString("location"),
                            notes = e.optString("notes", ""),
                            isActive = e.optInt("is_active", 1) == 1
                        )
                    )
                }

                // Parse rent payments
                val rentList = ArrayList<RentPayment>()
                val rentArr = root.optJSONArray("rentPayments") ?: org.json.JSONArray()
                for (i in 0 until rentArr.length()) {
                    val r = rentArr.getJSONObject(i)
                    // id, year, month and week_number default to 0 when absent. status stays a
                    // free-form string that defaults to PAID.
                    rentList.add(
                        RentPayment(
                            id = r.optLong("id"),
                            year = r.optInt("year"),
                            month = r.optInt("month"),
                            paymentDate = r.optString("payment_date"),
                            weekNumber = r.optInt("week_number"),
                            status = r.optString("status", "PAID"),
                            notes = r.optString("notes", "")
                        )
                    )
                }

                // Parse briefings
                val briefList = ArrayList<BriefingRecord>()
                // The hub sends briefings under recentBriefings, but push writes them under
                // briefings. precedence defaults to ROUTINE and the remaining text fields default
                // to empty strings.
                val briefArr = root.optJSONArray("recentBriefings") ?: org.json.JSONArray()
                for (i in 0 until briefArr.length()) {
                    val b = briefArr.getJSONObject(i)
                    briefList.add(
                        BriefingRecord(
                            id = b.optLong("id"),
                            timestamp = b.optString("timestamp"),
                            precedence = b.optString("precedence", "ROUTINE"),
                            bluf = b.optString("bluf"),
                            fullText = b.optString("full_text")
                        )
                    )
                }

                // Parse weather locations
                val weatherList = ArrayList<TrackedWeatherLocation>()
                val weatherArr = root.optJSONArray("weatherLocations") ?: org.json.JSONArray()
                for (i in 0 until weatherArr.length()) {
                    val w = weatherArr.getJSONObject(i)
                    // Missing coordinates become 0.0, a missing identifier becomes CUSTOM, and the
                    // active flag follows the same integer rule as events.
                    weatherList.add(
                        TrackedWeatherLocation(
                            id = w.optLong("id"),
                            name = w.optString("name"),
                            identifier = w.optString("identifier", "CUSTOM"),
                            latitude = w.optDouble("latitude", 0.0),
                            longitude = w.optDouble("longitude", 0.0),
                            notes = w.optString("notes", ""),
                            isActive = w.optInt("is_active", 1) == 1
                        )
                    )
                }

                // Parse attention items
                val attentionList = ArrayList<SpecialAttentionItem>()
                val attArr = root.optJSONArray("specialAttention") ?: org.json.JSONArray()
                for (i in 0 until attArr.length()) {
                    val a = attArr.getJSONObject(i)
                    // Unknown scope and category names fall back to BOTH and TOPIC. The four
                    // optional strings become null only when the key is missing or JSON null.
                    // Otherwise they keep whatever text is present, including an empty string.
                    attentionList.add(
                        SpecialAttentionItem(
                            id = a.optLong("id"),
                            name = a.optString("name"),
                            scope = try { AttentionScope.valueOf(a.optString("scope", "BOTH")) } catch (ex: Exception) { AttentionScope.BOTH },
                            category = try { AttentionCategory.valueOf(a.optString("category", "TOPIC")) } catch (ex: Exception) { AttentionCategory.TOPIC },
                            locationQuery = if (a.isNull("location_query")) null else a.optString("location_query"),
                            startDate = if (a.isNull("start_date")) null else a.optString("start_date"),
                            endDate = if (a.isNull("end_date")) null else a.optString("end_date"),
                            exitCondition = if (a.isNull("exit_condition")) null else a.optString("exit_condition"),
                            notes = a.optString("notes", ""),
                            isActive = a.optInt("is_active", 1) == 1
                        )
                    )
                }

                // Parse financial assets
                val financialList = ArrayList<TrackedFinancialAsset>()
                val finArr = root.optJSONArray("financialAssets") ?: org.json.JSONArray()
                for (i in 0 until finArr.length()) {
                    val f = finArr.getJSONObject(i)
                    // This is the first section that accepts two spellings. snake_case is tried
                    // first and camelCase is the fallback, so a row with only "currentPrice":
                    // "12.50" still yields "12.50". For isActive the choice is made by key
                    // presence: if is_active exists it is read as 1/0, otherwise the camelCase
                    // boolean is used, defaulting to true.
                    financialList.add(
                        TrackedFinancialAsset(
                            id = f.optLong("id"),
                            symbol = f.optString("symbol"),
                            name = f.optString("name"),
                            currentPrice = f.optString("current_price", f.optString("currentPrice", "")),
                            change24hPercent = f.optDouble("change_24h", f.optDouble("change24h", 0.0)),
                            notes = f.optString("notes", ""),
                            isActive = if (f.has("is_active")) f.optInt("is_active", 1) == 1 else f.optBoolean("isActive", true)
                        )
                    )
                }

                // Parse checklist items
                val checklistList = ArrayList<ChecklistItem>()
                val clArr = root.optJSONArray("checklistItems") ?: org.json.JSONArray()
                for (i in 0 until clArr.length()) {
                    val c = clArr.getJSONObject(i)
                    // Both spellings are checked before valueOf. Anything unrecognized, including
                    // an empty string, becomes DAILY.
                    val rtStr = c.optString("recurrence_type", c.optString("recurrenceType", "DAILY"))
                    // Each nullable string is null only when both spellings are absent or null.
                    // Otherwise snake_case is tried first with camelCase as the fallback, so
                    // {"daysOfWeek": "MON,WED"} yields "MON,WED". The snooze and silence dates
                    // also turn a blank string into null. intervalDays and dayOfMonth use getInt
                    // after a null check, so a non-numeric value throws and abandons this host.
                    checklistList.add(
                        ChecklistItem(
                            id = c.optLong("id"),
                            title = c.optString("title"),
                            recurrenceType = try { RecurrenceType.valueOf(rtStr) } catch (ex: Exception) { RecurrenceType.DAILY },
                            daysOfWeek = if (c.isNull("days_of_week") && c.isNull("daysOfWeek")) null else c.optString("days_of_week", c.optString("daysOfWeek")),
                            intervalDays = if (c.has("interval_days") && !c.isNull("interval_days")) c.getInt("interval_days") else if (c.has("intervalDays") && !c.isNull("intervalDays")) c.getInt("intervalDays") else null,
                            anchorDate = if (c.isNull("anchor_date") && c.isNull("anchorDate")) null else c.optString("anchor_date", c.optString("anchorDate")),
                            specificDate = if (c.isNull("specific_date") && c.isNull("specificDate")) null else c.optString("specific_date", c.optString("specificDate")),
                            dayOfMonth = if (c.has("day_of_month") && !c.isNull("day_of_month")) c.getInt("day_of_month") else if (c.has("dayOfMonth") && !c.isNull("dayOfMonth")) c.getInt("dayOfMonth") else null,
                            timeOfDay = if (c.isNull("time_of_day") && c.isNull("timeOfDay")) null else c.optString("time_of_day", c.optString("timeOfDay")),
                            category = c.optString("category", "CHORE"),
                            notes = c.optString("notes", ""),
                            lastCompletedDate = if (c.isNull("last_completed_date") && c.isNull("lastCompletedDate")) null else c.optString("last_completed_date", c.optString("lastCompletedDate")),
                            isActive = if (c.has("is_active")) c.optInt("is_active", 1) == 1 else c.optBoolean("isActive", true),
                            snoozedUntilDate = if (c.isNull("snoozed_until_date") && c.isNull("snoozedUntilDate")) null else c.optString("snoozed_until_date", c.optString("snoozedUntilDate")).takeIf { it.isNotBlank() },
                            silencedUntilDate = if (c.isNull("silenced_until_date") && c.isNull("silencedUntilDate")) null else c.optString("silenced_until_date", c.optString("silencedUntilDate")).takeIf { it.isNotBlank() }
                        )
                    )
                }

                // Parse reminders
                val remindersList = ArrayList<ReminderItem>()
                val remArr = root.optJSONArray("reminders") ?: org.json.JSONArray()
                for (i in 0 until remArr.length()) {
                    val r = remArr.getJSONObject(i)
                    val statusStr = r.optString("status", "ACTIVE")
                    // An unknown status name falls back to ACTIVE instead of failing the row.
                    val status = try { ReminderStatus.valueOf(statusStr) } catch (ex: Exception) { ReminderStatus.ACTIVE }
                    // A key that is present but null is skipped, so the result is null only when
                    // neither spelling holds a value. When both are set, linked_todo_id wins.
                    val linkedTodoId = if (r.has("linked_todo_id") && !r.isNull("linked_todo_id")) r.getLong("linked_todo_id") else if (r.has("linkedTodoId") && !r.isNull("linkedTodoId")) r.getLong("linkedTodoId") else null

                    // A missing target timestamp becomes 0L rather than null. A reminder without a
                    // stored instant therefore carries 0 in targetTimestamp.
                    val targetTimeMillis = if (r.has("target_timestamp") && !r.isNull("target_timestamp")) r.optLong("target_timestamp") else if (r.has("targetTimestamp") && !r.isNull("targetTimestamp")) r.optLong("targetTimestamp") else 0L
                    // The spelling is chosen by key presence. If trigger_type exists, its text is
                    // used even when triggerType is also present. With neither key the type is
                    // EXACT_TIME, and an unparseable name also falls back to EXACT_TIME on the
                    // next line.
                    val triggerTypeStr = if (r.has("trigger_type")) r.optString("trigger_type") else if (r.has("triggerType")) r.optString("triggerType") else "EXACT_TIME"
                    val triggerType = try { ReminderTriggerType.valueOf(triggerTypeStr) } catch (ex: Exception) { ReminderTriggerType.EXACT_TIME }

                    // latitude and longitude stay null unless present. radius_meters, then
                    // radiusMeters, is narrowed from double to Float and defaults to 150f. Flags
                    // use 1/0 under snake_case keys and booleans under camelCase keys; isAlarm
                    // defaults to true and isMutedPermanently to false. Blank strings for the
                    // snooze, mute, completion, location-name and condition fields become null.
                    remindersList.add(
                        ReminderItem(
                            id = r.optLong("id"),
                            title = r.optString("title"),
                            description = r.optString("description", ""),
                            targetDate = r.optString("target_date", r.optString("targetDate")),
                            targetTime = if (r.isNull("target_time") && r.isNull("targetTime")) null else r.optString("target_time", r.optString("targetTime")),
                            category = r.optString("category", "OPERATIONAL"),
                            linkedTodoId = linkedTodoId,
                            status = status,
                            snoozedUntilDate = if (r.isNull("snoozed_until_date") && r.isNull("snoozedUntilDate")) null else r.optString("snoozed_until_date", r.optString("snoozedUntilDate")).takeIf { it.isNotBlank() },
                            snoozedUntilTime = if (r.isNull("snoozed_until_time") && r.isNull("snoozedUntilTime")) null else r.optString("snoozed_until_time", r.optString("snoozedUntilTime")).takeIf { it.isNotBlank() },
                            isMutedPermanently = if (r.has("is_muted_permanently")) r.optInt("is_muted_permanently", 0) == 1 else r.optBoolean("isMutedPermanently", false),
                            mutedUntilDate = if (r.isNull("muted_until_date") && r.isNull("mutedUntilDate")) null else r.optString("muted_until_date", r.optString("mutedUntilDate")).takeIf { it.isNotBlank() },
                            completedAt = if (r.isNull("completed_at") && r.isNull("completedAt")) null else r.optString("completed_at", r.optString("completedAt")).takeIf { it.isNotBlank() },
                            createdAt = r.optString("created_at", r.optString("createdAt", "")),
                            updatedAt = r.optString("updated_at", r.optString("updatedAt", "")),
                            targetTimestamp = targetTimeMillis,
                            triggerType = triggerType,
                            locationName = if (r.isNull("location_name") && r.isNull("locationName")) null else r.optString("location_name", r.optString("locationName")).takeIf { it.isNotBlank() },
                            latitude = if (r.has("latitude") && !r.isNull("latitude")) r.optDouble("latitude") else null,
                            longitude = if (r.has("longitude") && !r.isNull("longitude")) r.optDouble("longitude") else null,
                            radiusMeters = if (r.has("radius_meters") && !r.isNull("radius_meters")) r.optDouble("radius_meters").toFloat() else if (r.has("radiusMeters") && !r.isNull("radiusMeters")) r.optDouble("radiusMeters").toFloat() else 150f,
                            conditionDesc = if (r.isNull("condition_desc") && r.isNull("conditionDesc")) null else r.optString("condition_desc", r.optString("conditionDesc")).takeIf { it.isNotBlank() },
                            isAlarm = if (r.has("is_alarm")) r.optInt("is_alarm", 1) == 1 else if (r.has("isAlarm")) r.optBoolean("isAlarm", true) else true
                        )
                    )
                }

                // Parse Field Notes
                val fieldNotesList = ArrayList<FieldNote>()
                // From here on, each section also accepts its array under a second top-level key,
                // trying the camelCase key before the snake_case one.
                val fnArr = root.optJSONArray("fieldNotes") ?: root.optJSONArray("field_notes") ?: org.json.JSONArray()
                for (i in 0 until fnArr.length()) {
                    val n = fnArr.getJSONObject(i)
                    // Through the nested optLong fallbacks, a note with neither created_at nor
                    // createdAt gets the current device time. Its timestamps then reflect when the
                    // pull ran rather than when the note was written.
                    fieldNotesList.add(
                        FieldNote(
                            id = n.optLong("id"),
                            timestamp = n.optString("timestamp"),
                            date = n.optString("date"),
                            title = n.optString("title"),
                            content = n.optString("content"),
                            category = n.optString("category", "GENERAL"),
                            tags = n.optString("tags", ""),
                            isPinned = if (n.has("is_pinned")) n.optInt("is_pinned", 0) == 1 else n.optBoolean("isPinned", false),
                            createdAt = n.optLong("created_at", n.optLong("createdAt", System.currentTimeMillis())),
                            updatedAt = n.optLong("updated_at", n.optLong("updatedAt", System.currentTimeMillis()))
                        )
                    )
                }

                // Parse Permits & Licenses
                val permitsList = ArrayList<PermitLicenseItem>()
                val pArr = root.optJSONArray("permitsLicenses") ?: root.optJSONArray("permits_licenses") ?: org.json.JSONArray()
                for (i in 0 until pArr.length()) {
                    val p = pArr.getJSONObject(i)
                    // Uppercasing before valueOf lets lower- or mixed-case category names match.
                    // Unknown names become OTHER.
                    val catStr = p.optString("category", "OTHER").uppercase()
                    val category = try { PermitCategory.valueOf(catStr) } catch (ex: Exception) { PermitCategory.OTHER }
                    // title is read with getString, so a permit without a title throws and the
                    // whole pull from this host is abandoned. renewalWindowDays defaults to 60,
                    // and cost and requirements turn blank text into null. expirationDate is
                    // non-null and defaults to an empty string.
                    permitsList.add(
                        PermitLicenseItem(
                            id = p.optLong("id"),
                            title = p.getString("title"),
                            category = category,
                            identifyingNumber = if (p.isNull("identifying_number") && p.isNull("identifyingNumber")) null else p.optString("identifying_number", p.optString("identifyingNumber", "")).takeIf { it.isNotBlank() },
                            issuingAuthority = if (p.isNull("issuing_authority") && p.isNull("issuingAuthority")) null else p.optString("issuing_authority", p.optString("issuingAuthority", "")).takeIf { it.isNotBlank() },
                            issueDate = if (p.isNull("issue_date") && p.isNull("issueDate")) null else p.optString("issue_date", p.optString("issueDate", "")).takeIf { it.isNotBlank() },
                            expirationDate = p.optString("expiration_date", p.optString("expirationDate", "")),
                            renewalWindowDays = if (p.has("renewal_window_days")) p.optInt("renewal_window_days", 60) else p.optInt("renewalWindowDays", 60),
                            cost = if (p.isNull("cost")) null else p.optString("cost").takeIf { it.isNotBlank() },
                            requirements = if (p.isNull("requirements")) null else p.optString("requirements").takeIf { it.isNotBlank() },
                            notes = p.optString("notes", ""),
                            isActive = if (p.has("is_active")) p.optInt("is_active", 1) == 1 else p.optBoolean("isActive", true)
                        )
                    )
                }

                // Parse Subscriptions
                val subsList = ArrayList<SubscriptionItem>()
                val subArr = root.optJSONArray("subscriptions") ?: org.json.JSONArray()
                for (i in 0 until subArr.length()) {
                    val s = subArr.getJSONObject(i)
                    val catStr = s.optString("category", "DIGITAL_SERVICES").uppercase()
                    // Categories are uppercased like permit categories, and unknown names fall
                    // back to DIGITAL_SERVICES.
                    val category = try { SubscriptionCategory.valueOf(catStr) } catch (ex: Exception) { SubscriptionCategory.DIGITAL_SERVICES }
                    // Subscriptions reverse the usual order: camelCase keys are tried first and
                    // snake_case second, both here and for most string fields below. Unknown
                    // cycles become MONTHLY.
                    val cycleStr = s.optString("billingCycle", s.optString("billing_cycle", "MONTHLY")).uppercase()
                    val billingCycle = try { BillingCycle.valueOf(cycleStr) } catch (ex: Exception) { BillingCycle.MONTHLY }
                    // title again uses getString, so a missing title aborts this host. cost
                    // defaults to 0.0, currency to USD and autoRenew to true. For
                    // reminderDaysBefore the key is picked by whether the snake_case name exists,
                    // with 3 as the default.
                    subsList.add(
                        SubscriptionItem(
                            id = s.optLong("id", 0L),
                            title = s.getString("title"),
                            vendor = if (s.isNull("vendor")) null else s.optString("vendor").takeIf { it.isNotBlank() },
                            category = category,
                            cost = s.optDouble("cost", 0.0),
                            currency = s.optString("currency", "USD"),
                            billingCycle = billingCycle,
                            firstBillingDate = if (s.isNull("firstBillingDate") && s.isNull("first_billing_date")) null else s.optString("firstBillingDate", s.optString("first_billing_date", "")).takeIf { it.isNotBlank() },
                            nextBillingDate = s.optString("nextBillingDate", s.optString("next_billing_date", "")),
                            paymentMethod = if (s.isNull("paymentMethod") && s.isNull("payment_method")) null else s.optString("paymentMethod", s.optString("payment_method", "")).takeIf { it.isNotBlank() },
                            autoRenew = if (s.has("auto_renew")) s.optInt("auto_renew", 1) == 1 else s.optBoolean("autoRenew", true),
                            reminderDaysBefore = s.optInt(if (s.has("reminder_days_before")) "reminder_days_before" else "reminderDaysBefore", 3),
                            cancellationUrlOrInfo = if (s.isNull("cancellationUrlOrInfo") && s.isNull("cancellation_url_or_info")) null else s.optString("cancellationUrlOrInfo", s.optString("cancellation_url_or_info", "")).takeIf { it.isNotBlank() },
                            notes = s.optString("notes", ""),
                            isActive = if (s.has("is_active")) s.optInt("is_active", 1) == 1 else s.optBoolean("isActive", true),
                            snoozedUntilDate = if (s.isNull("snoozedUntilDate") && s.isNull("snoozed_until_date")) null else s.optString("snoozedUntilDate", s.optString("snoozed_until_date", "")).takeIf { it.isNotBlank() }
                        )
                    )
                }

                // Parse Documents / Attachments
                val attachmentsList = ArrayList<DocumentAttachment>()
                val docArr = root.optJSONArray("documentAttachments") ?: root.optJSONArray("document_attachments") ?: org.json.JSONArray()
                for (i in 0 until docArr.length()) {
                    val a = docArr.getJSONObject(i)
                    // For entityId, fileSize and createdAt the camelCase key is checked for
                    // presence first, and when it is absent the snake_case key is used. With
                    // neither key, entityId and fileSize become 0 and createdAt the current time.
                    // The string fields default to empty strings.
                    attachmentsList.add(
                        DocumentAttachment(
                            id = a.optLong("id", 0L),
                            entityType = a.optString("entityType", a.optString("entity_type", "")),
                            entityId = if (a.has("entityId")) a.optLong("entityId") else a.optLong("entity_id", 0L),
                            fileName = a.optString("fileName", a.optString("file_name", "")),
                            filePath = a.optString("filePath", a.optString("file_path", "")),
                            mimeType = a.optString("mimeType", a.optString("mime_type", "")),
                            fileSize = if (a.has("fileSize")) a.optLong("fileSize") else a.optLong("file_size", 0L),
                            label = if (a.isNull("label")) null else a.optString("label").takeIf { it.isNotBlank() },
                            createdAt = if (a.has("createdAt")) a.optLong("createdAt") else a.optLong("created_at", System.currentTimeMillis())
                        )
                    )
                }

                // Parse OSINT Dispatches
                val osintList = ArrayList<OsintDispatch>()
                val osintArr = root.optJSONArray("osintDispatches") ?: root.optJSONArray("osint_dispatches") ?: org.json.JSONArray()
                for (i in 0 until osintArr.length()) {
                    val o = osintArr.getJSONObject(i)
                    val sourceStr = o.optString("source", "S2_WIRE").uppercase()
                    // Source and precedence names are uppercased before valueOf and fall back to
                    // S2_WIRE and ROUTINE. This is the only place in the client that reads OSINT
                    // dispatches; pushToHub builds no array for them.
                    val source = try { OsintSource.valueOf(sourceStr) } catch (ex: Exception) { OsintSource.S2_WIRE }
                    val precedenceStr = o.optString("precedence", "ROUTINE").uppercase()
                    val precedence = try { OsintPriority.valueOf(precedenceStr) } catch (ex: Exception) { OsintPriority.ROUTINE }
                    // The read and starred flags default to false. createdAt is taken from
                    // created_at when that key exists, otherwise from createdAt, and finally from
                    // the current time.
                    osintList.add(
                        OsintDispatch(
                            id = o.optLong("id", 0L),
                            source = source,
                            dispatchId = o.optString("dispatch_id", o.optString("dispatchId", "")),
                            title = o.optString("title", ""),
                            publishedAt = o.optString("published_at", o.optString("publishedAt", "")),
                            precedence = precedence,
                            bluf = o.optString("bluf", ""),
                            fullText = o.optString("full_text", o.optString("fullText", "")),
                            sourceUrl = if (o.isNull("source_url") && o.isNull("sourceUrl")) null else o.optString("source_url", o.optString("sourceUrl", "")).takeIf { it.isNotBlank() },
                            tags = o.optString("tags", ""),
                            isRead = if (o.has("is_read")) o.optInt("is_read", 0) == 1 else o.optBoolean("isRead", false),
                            isStarred = if (o.has("is_starred")) o.optInt("is_starred", 0) == 1 else o.optBoolean("isStarred", false),
                            createdAt = if (o.has("created_at")) o.optLong("created_at") else o.optLong("createdAt", System.currentTimeMillis())
                        )
                    )
                }

                // Parse UPMA rates
                val upmaList = ArrayList<UpmaRateRecord>()
                val upmaArr = root.optJSONArray("upmaRates") ?: root.optJSONArray("upma_rates") ?: org.json.JSONArray()
                for (i in 0 until upmaArr.length()) {
                    val u = upmaArr.getJSONObject(i)
                    // The rate date is the filter for the whole row: rows without a date in either
                    // spelling are dropped rather than stored with an empty date.
                    val date = u.optString("rate_date", u.optString("rateDate", ""))
                    if (date.isNotBlank()) {
                        // Each spot price tries four keys in order, two spellings of the spot name
                        // and then two spellings of an alternate name, ending at 0.0.
                        val goldSpot = u.optDouble("gold_spot", u.optDouble("goldSpot", u.optDouble("comex_gold", u.optDouble("comexGold", 0.0))))
                        val silverSpot = u.optDouble("silver_spot", u.optDouble("silverSpot", u.optDouble("comex_silver", u.optDouble("comexSilver", 0.0))))

                        // goldDollar is 0.0 when neither spelling is present, and the derivation
                        // below treats that as missing.
                        val goldDollar = u.optDouble("gold_dollar_rate", u.optDouble("goldDollarRate", 0.0))
                        // If no ounce-rate key exists, the ounce rate is derived as goldDollar ×
                        // 50.0. For example, gold_dollar_rate 40.0 on its own gives a
                        // goldOunceRate of 2000.0.
                        val goldOunce = u.optDouble("gold_ounce_rate", u.optDouble("goldOunceRate", u.optDouble("gold_1oz", u.optDouble("gold1Oz", goldDollar * 50.0))))
                        // Silver and goldback values follow the same four-key chain as the spot
                        // prices, ending at 0.0, with no derivation between them.
                        val silverDollar = u.optDouble("silver_dollar_rate", u.optDouble("silverDollarRate", u.optDouble("silver_1oz", u.optDouble("silver1Oz", 0.0))))
                        val goldbackVal = u.optDouble("goldback_rate", u.optDouble("goldbackRate", u.optDouble("goldback_1", u.optDouble("goldback1", 0.0))))
                        val goldbackOfficial = u.optDouble("goldback_official_price", u.optDouble("goldbackOfficialPrice", u.optDouble("goldback_aer", u.optDouble("goldbackAer", 0.0))))

                        // goldDollarRate is derived the other way when the dollar rate is zero or
                        // negative. With only gold_ounce_rate 2500.0, the record gets 2500.0 /
                        // 50.0 = 50.0. With neither key, both rates stay 0.0. The rate-change
                        // strings default to "0.0%", and fetchedAtTimestamp defaults to the
                        // current time.
                        upmaList.add(
                            UpmaRateRecord(
                                id = u.optLong("id", 0L),
                                rateDate = date,
                                dayOfRate = u.optString("day_of_rate", u.optString("dayOfRate", "")),
                                previousDayOfRate = u.optString("previous_day_of_rate", u.optString("previousDayOfRate", "")),
                                goldSpot = goldSpot,
                                silverSpot = silverSpot,
                                goldDollarRate = if (goldDollar > 0) goldDollar else goldOunce / 50.0,
                                goldOunceRate = goldOunce,
                                silverDollarRate = silverDollar,
                                goldbackRate = goldbackVal,
                                goldbackOfficialPrice = goldbackOfficial,
                                goldBuyBack = u.optDouble("gold_buy_back", u.optDouble("goldBuyBack", u.optDouble("gold_1oz_sell", u.optDouble("gold1OzSell", 0.0)))),
                                silverBuyBack = u.optDouble("silver_buy_back", u.optDouble("silverBuyBack", u.optDouble("silver_1oz_sell", u.optDouble("silver1OzSell", 0.0)))),
                                goldbackBuyBack = u.optDouble("goldback_buy_back", u.optDouble("goldbackBuyBack", 0.0)),
                                goldRateChange = u.optString("gold_rate_change", u.optString("goldRateChange", "0.0%")),
                                silverRateChange = u.optString("silver_rate_change", u.optString("silverRateChange", "0.0%")),
                                goldbackRateChange = u.optString("goldback_rate_change", u.optString("goldbackRateChange", "0.0%")),
                                fetchedAtTimestamp = if (u.has("fetched_at_timestamp")) u.optLong("fetched_at_timestamp") else u.optLong("fetchedAtTimestamp", System.currentTimeMillis()),
                                fetchedAtFormatted = u.optString("fetched_at_formatted", u.optString("fetchedAtFormatted", ""))
                            )
                        )
                    }
                }

                // Success is returned from inside the loop. The first host that answers 200 with
                // JSON that parses completely wins, and later candidates are never contacted.
                return Result.success(
                    SbxPullData(
                        syncTimestamp = timestamp,
                        people = peopleList,
                        events = eventsList,
                        rentPayments = rentList,
                        recentBriefings = briefList,
                        weatherLocations = weatherList,
                        specialAttention = attentionList,
                        financialAssets = financialList,
                        checklistItems = checklistList,
                        reminders = remindersList,
                        fieldNotes = fieldNotesList,
                        permitsLicenses = permitsList,
                        subscriptions = subsList,
                        documentAttachments = attachmentsList,
                        osintDispatches = osintList,
                        upmaRates = upmaList
                    )
                )
            } catch (e: Exception) {
                // This catch covers network errors, malformed JSON and failed getString or getInt
                // calls alike. All partly built lists are discarded, and the next candidate is
                // parsed from scratch.
                lastException = e
            }
        }
        // Reached only when every candidate failed. The error belongs to the last host tried.
        return Result.failure(lastException ?: Exception("Could not pull from SBX Hub at $host"))
    }

    /**
     * Sends Lyra Android data to SBX Hub at [host]:[port].
     *
     * Each candidate host is tried in turn until one accepts the push.
     */
    private fun pushToHub(
        people: List<Pair<Person, SignificantDate>>,
        deletedPersonIds: List<Long>,
        deletedPersonNames: List<String>,
        events: List<MultiDayEvent>,
        rentPayments: List<RentPayment>,
        briefings: List<BriefingRecord>,
        weatherLocations: List<TrackedWeatherLocation>,
        specialAttention: List<SpecialAttentionItem>,
        financialAssets: List<TrackedFinancialAsset>,
        checklistItems: List<ChecklistItem>,
        reminders: List<ReminderItem>,
        fieldNotes: List<FieldNote>,
        permitsLicenses: List<PermitLicenseItem>,
        subscriptions: List<SubscriptionItem>,
        documentAttachments: List<DocumentAttachment>,
        upmaRates: List<UpmaRateRecord>,
        host: String,
        port: Int,
        timeoutMs: Int
    ): Result<String> {
        // The outer try catches failures while the payload is being built, before any connection
        // is opened. org.json rejects non-finite doubles, so a NaN latitude or cost makes put
        // throw, and the call returns that failure without touching the network.
        return try {
            // The payload is built once, and the same serialized string is sent to every candidate
            // host.
            val payload = JSONObject()

            val peopleArr = JSONArray()
            // Each pair supplies a person and their significant date. The date's month, day and
            // year are flattened into the same JSON object as the person.
            people.forEach { (p, d) ->
                peopleArr.put(JSONObject().apply {
                    put("id", p.id)
                    put("displayName", p.displayName)
                    // org.json's put removes the key when the value is null, so a null fullName is
                    // omitted rather than sent as null. year is wrapped in JSONObject.NULL and is
                    // always present, even when it is null.
                    put("fullName", p.fullName)
                    put("relationshipClass", p.relationshipClass.name)
                    put("notes", p.notes)
                    put("month", d.month)
                    put("day", d.day)
                    put("year", d.year ?: JSONObject.NULL)
                })
            }
            payload.put("people", peopleArr)

            // Deletion lists are only added when non-empty. A push without deletions carries no
            // deletedPersonIds or deletedPersonNames key at all.
            if (deletedPersonIds.isNotEmpty()) {
                val delIdsArr = JSONArray()
                deletedPersonIds.forEach { delIdsArr.put(it) }
                payload.put("deletedPersonIds", delIdsArr)
            }
            if (deletedPersonNames.isNotEmpty()) {
                val delNamesArr = JSONArray()
                deletedPersonNames.forEach { delNamesArr.put(it) }
                payload.put("deletedPersonNames", delNamesArr)
            }

            val eventsArr = JSONArray()
            events.forEach { ev ->
                eventsArr.put(JSONObject().apply {
                    // Events, weather, attention, financial, checklist, permit, subscription,
                    // attachment and UPMA objects use camelCase keys and send isActive as a real
                    // JSON boolean. Enum fields are sent by name().
                    put("id", ev.id)
                    put("title", ev.title)
                    put("startDate", ev.startDate)
                    put("endDate", ev.endDate)
                    put("category", ev.category.name)
                    // A nullable string put directly, like location here and the four optional
                    // attention fields below, disappears from the object when it is null.
                    // pullFromHub's isNull checks read that missing key back as null.
                    put("location", ev.location)
                    put("notes", ev.notes)
                    put("isActive", ev.isActive)
                })
            }
            payload.put("events", eventsArr)

            val rentArr = JSONArray()
            rentPayments.forEach { r ->
                rentArr.put(JSONObject().apply {
                    put("id", r.id)
                    put("year", r.year)
                    put("month", r.month)
                    put("paymentDate", r.paymentDate)
                    put("weekNumber", r.weekNumber)
                    put("status", r.status)
                    put("notes", r.notes)
                })
            }
            payload.put("rentPayments", rentArr)

            val briefArr = JSONArray()
            briefings.forEach { b ->
                briefArr.put(JSONObject().apply {
                    // Briefings are sent without their id, and under the briefings key rather than
                    // the recentBriefings key that pull reads.
                    put("timestamp", b.timestamp)
                    put("precedence", b.precedence)
                    put("bluf", b.bluf)
                    put("fullText", b.fullText)
                })
            }
            payload.put("briefings", briefArr)

            val weatherArr = JSONArray()
            weatherLocations.forEach { w ->
                weatherArr.put(JSONObject().apply {
                    put("id", w.id)
                    put("name", w.name)
                    put("identifier", w.identifier)
                    put("latitude", w.latitude)
                    put("longitude", w.longitude)
                    put("notes", w.notes)
                    put("isActive", w.isActive)
                })
            }
            payload.put("weatherLocations", weatherArr)

            val attentionArr = JSONArray()
            specialAttention.forEach { item ->
                attentionArr.put(JSONObject().apply {
                    put("id", item.id)
                    put("name", item.name)
                    put("scope", item.scope.name)
                    put("category", item.category.name)
                    put("locationQuery", item.locationQuery)
                    put("startDate", item.startDate)
                    put("endDate", item.endDate)
                    put("exitCondition", item.exitCondition)
                    put("notes", item.notes)
                    put("isActive", item.isActive)
                })
            }
            payload.put("specialAttention", attentionArr)

            val financialArr = JSONArray()
            financialAssets.forEach { f ->
                financialArr.put(JSONObject().apply {
                    put("id", f.id)
                    put("symbol", f.symbol)
                    put("name", f.name)
                    put("currentPrice", f.currentPrice)
                    // change24hPercent goes out under change24h, which is the second of the two
                    // spellings pull accepts.
                    put("change24h", f.change24hPercent)
                    put("notes", f.notes)
                    put("isActive", f.isActive)
                })
            }
            payload.put("financialAssets", financialArr)

            val checklistArr = JSONArray()
            checklistItems.forEach { c ->
                checklistArr.put(JSONObject().apply {
                    put("id", c.id)
                    put("title", c.title)
                    put("recurrenceType", c.recurrenceType.name)
                    // Checklist nullable fields are wrapped with ?: JSONObject.NULL, so each key
                    // is always present and carries an explicit JSON null when the field is unset.
                    put("daysOfWeek", c.daysOfWeek ?: JSONObject.NULL)
                    put("intervalDays", c.intervalDays ?: JSONObject.NULL)
                    put("anchorDate", c.anchorDate ?: JSONObject.NULL)
                    put("specificDate", c.specificDate ?: JSONObject.NULL)
                    put("dayOfMonth", c.dayOfMonth ?: JSONObject.NULL)
                    put("timeOfDay", c.timeOfDay ?: JSONObject.NULL)
                    put("category", c.category)
                    put("notes", c.notes)
                    put("lastCompletedDate", c.lastCompletedDate ?: JSONObject.NULL)
                    put("isActive", c.isActive)
                    put("snoozedUntilDate", c.snoozedUntilDate ?: JSONObject.NULL)
                    put("silencedUntilDate", c.silencedUntilDate ?: JSONObject.NULL)
                })
            }
            payload.put("checklistItems", checklistArr)

            val remindersArr = JSONArray()
            reminders.forEach { r ->
                remindersArr.put(JSONObject().apply {
                    // Reminders switch to snake_case keys and encode isMutedPermanently and
                    // isAlarm as 1/0 integers. These match the first spelling pull looks for.
                    put("id", r.id)
                    put("title", r.title)
                    put("description", r.description)
                    put("target_date", r.targetDate)
                    put("target_time", r.targetTime ?: JSONObject.NULL)
                    put("category", r.category)
                    put("linked_todo_id", r.linkedTodoId ?: JSONObject.NULL)
                    put("status", r.status.name)
                    put("snoozed_until_date", r.snoozedUntilDate ?: JSONObject.NULL)
                    put("snoozed_until_time", r.snoozedUntilTime ?: JSONObject.NULL)
                    put("is_muted_permanently", if (r.isMutedPermanently) 1 else 0)
                    put("muted_until_date", r.mutedUntilDate ?: JSONObject.NULL)
                    put("completed_at", r.completedAt ?: JSONObject.NULL)
                    put("created_at", r.createdAt)
                    put("updated_at", r.updatedAt)
                    put("target_timestamp", r.targetTimestamp)
                    put("trigger_type", r.triggerType.name)
                    put("location_name", r.locationName ?: JSONObject.NULL)
                    put("latitude", r.latitude ?: JSONObject.NULL)
                    put("longitude", r.longitude ?: JSONObject.NULL)
                    // radiusMeters is written as a plain number with no null wrapper, so the key
                    // is always present. Pull narrows it back to Float.
                    put("radius_meters", r.radiusMeters)
                    put("condition_desc", r.conditionDesc ?: JSONObject.NULL)
                    put("is_alarm", if (r.isAlarm) 1 else 0)
                })
            }
            payload.put("reminders", remindersArr)

            val notesArr = JSONArray()
            fieldNotes.forEach { n ->
                notesArr.put(JSONObject().apply {
                    // Field notes also use snake_case keys and send is_pinned as 1/0. createdAt
                    // and updatedAt are sent as the model's Long values, which pull reads back
                    // with optLong.
                    put("id", n.id)
                    put("timestamp", n.timestamp)
                    put("date", n.date)
                    put("title", n.title)
                    put("content", n.content)
                    put("category", n.category)
                    put("tags", n.tags)
                    put("is_pinned", if (n.isPinned) 1 else 0)
                    put("created_at", n.createdAt)
                    put("updated_at", n.updatedAt)
                })
            }
            payload.put("fieldNotes", notesArr)

            val permitsArr = JSONArray()
            permitsLicenses.forEach { p ->
                permitsArr.put(JSONObject().apply {
                    put("id", p.id)
                    put("title", p.title)
                    // Permit and subscription categories and the billing cycle are sent by enum
                    // name. Pull's uppercase-then-valueOf parsing accepts them on the way back.
                    put("category", p.category.name)
                    put("identifyingNumber", p.identifyingNumber ?: JSONObject.NULL)
                    put("issuingAuthority", p.issuingAuthority ?: JSONObject.NULL)
                    put("issueDate", p.issueDate ?: JSONObject.NULL)
                    put("expirationDate", p.expirationDate)
                    put("renewalWindowDays", p.renewalWindowDays)
                    put("cost", p.cost ?: JSONObject.NULL)
                    put("requirements", p.requirements ?: JSONObject.NULL)
                    put("notes", p.notes)
                    put("isActive", p.isActive)
                })
            }
            payload.put("permitsLicenses", permitsArr)

            val subsArr = JSONArray()
            subscriptions.forEach { sub ->
                subsArr.put(JSONObject().apply {
                    put("id", sub.id)
                    put("title", sub.title)
                    // Optional subscription fields use JSONObject.NULL, so they stay in the object
                    // as explicit nulls. Pull turns those back into Kotlin null.
                    put("vendor", sub.vendor ?: JSONObject.NULL)
                    put("category", sub.category.name)
                    put("cost", sub.cost)
                    put("currency", sub.currency)
                    put("billingCycle", sub.billingCycle.name)
                    put("firstBillingDate", sub.firstBillingDate ?: JSONObject.NULL)
                    put("nextBillingDate", sub.nextBillingDate)
                    put("paymentMethod", sub.paymentMethod ?: JSONObject.NULL)
                    put("autoRenew", sub.autoRenew)
                    put("reminderDaysBefore", sub.reminderDaysBefore)
                    put("cancellationUrlOrInfo", sub.cancellationUrlOrInfo ?: JSONObject.NULL)
                    put("notes", sub.notes)
                    put("isActive", sub.isActive)
                    put("snoozedUntilDate", sub.snoozedUntilDate ?: JSONObject.NULL)
                })
            }
            payload.put("subscriptions", subsArr)

            val docsArr = JSONArray()
            documentAttachments.forEach { d ->
                docsArr.put(JSONObject().apply {
                    put("id", d.id)
                    put("entityType", d.entityType)
                    put("entityId", d.entityId)
                    put("fileName", d.fileName)
                    put("filePath", d.filePath)
                    put("mimeType", d.mimeType)
                    put("fileSize", d.fileSize)
                    // label is the only nullable attachment field, and it is sent as an explicit
                    // null when unset.
                    put("label", d.label ?: JSONObject.NULL)
                    put("createdAt", d.createdAt)
                })
            }
            payload.put("documentAttachments", docsArr)

            val upmaArr = JSONArray()
            upmaRates.forEach { u ->
                upmaArr.put(JSONObject().apply {
                    put("id", u.id)
                    put("rateDate", u.rateDate)
                    put("dayOfRate", u.dayOfRate)
                    put("previousDayOfRate", u.previousDayOfRate)
                    put("goldSpot", u.goldSpot)
                    put("silverSpot", u.silverSpot)
                    put("goldDollarRate", u.goldDollarRate)
                    put("goldOunceRate", u.goldOunceRate)
                    put("silverDollarRate", u.silverDollarRate)
                    put("goldbackRate", u.goldbackRate)
                    put("goldbackOfficialPrice", u.goldbackOfficialPrice)
                    put("goldBuyBack", u.goldBuyBack)
                    put("silverBuyBack", u.silverBuyBack)
                    put("goldbackBuyBack", u.goldbackBuyBack)
                    put("goldRateChange", u.goldRateChange)
                    put("silverRateChange", u.silverRateChange)
                    put("goldbackRateChange", u.goldbackRateChange)
                    put("fetchedAtTimestamp", u.fetchedAtTimestamp)
                    put("fetchedAtFormatted", u.fetchedAtFormatted)
                    // These last six fields are read from the model. Of them, pull accepts only
                    // gold1Oz, silver1Oz and goldbackAer, and only as late fallbacks for the
                    // ounce, silver dollar and goldback official rates. comexRatio, upmaRatio and
                    // ratioSpread are not read back by pull.
                    put("gold1Oz", u.gold1Oz)
                    put("silver1Oz", u.silver1Oz)
                    put("goldbackAer", u.goldbackAer)
                    put("comexRatio", u.comexRatio)
                    put("upmaRatio", u.upmaRatio)
                    put("ratioSpread", u.ratioSpread)
                })
            }
            payload.put("upmaRates", upmaArr)

            var lastException: Exception? = null
            // Hosts are tried in getCandidateHosts order, and the loop stops at the first host
            // that returns a 2xx status.
            for (targetHost in SbxSyncClient.getCandidateHosts(host)) {
                try {
                    val url = URL("http://$targetHost:$port/api/sync/push")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    // doOutput must be set before the output stream is requested, otherwise
                    // HttpURLConnection refuses to give a stream for the request body.
                    conn.doOutput = true
                    conn.connectTimeout = timeoutMs
                    conn.readTimeout = timeoutMs

                    try {
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.setRequestProperty("Accept", "application/json")

                        // The body is written as UTF-8. use closes the writer, and with it the
                        // connection's output stream, before the response code is read.
                        OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                            writer.write(payload.toString())
                            writer.flush()
                        }

                        val responseCode = conn.responseCode
                        // Any 2xx status counts as success. The raw response body is returned
                        // unparsed as the success value.
                        if (responseCode in 200..299) {
                            val response = BufferedReader(InputStreamReader(conn.inputStream)).use(BufferedReader::readText)
                            conn.disconnect()
                            return Result.success(response)
                        } else {
                            conn.disconnect()
                            // A rejected status does not throw. It is recorded with the host so
                            // the final failure shows which address answered and with what code.
                            lastException = Exception("HTTP $responseCode on push to SBX ($targetHost)")
                        }
                    } catch (e: Exception) {
                        // Write failures, timeouts and read errors for this host are recorded, and
                        // the loop continues with the next candidate.
                        lastException = e
                    }
                } catch (e: Exception) {
                    // Covers failures outside the inner try, such as building the URL or opening
                    // and configuring the connection.
                    lastException = e
                }
            }

            // Reached only after every candidate has failed. The error belongs to the last host
            // tried.
            Result.failure(lastException ?: Exception("Could not push to SBX Hub at $host"))
        } catch (e: Exception) {
            // Only errors raised while building the payload reach this point, because every
            // per-host failure is caught inside the loop.
            Result.failure(e)
        }
    }
}
