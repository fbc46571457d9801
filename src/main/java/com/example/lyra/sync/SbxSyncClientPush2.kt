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

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlin.io.readText

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends Lyra Android data to SBX Hub at [host]:[port].
 *
 * Each candidate host is tried in turn until one accepts the push.
 */
internal class SbxSyncClientPush2(
    private val people: List<Pair<Person, SignificantDate>>,
    private val deletedPersonIds: List<Long>,
    private val deletedPersonNames: List<String>,
    private val events: List<MultiDayEvent>,
    private val rentPayments: List<RentPayment>,
    private val briefings: List<BriefingRecord>,
    private val weatherLocations: List<TrackedWeatherLocation>,
    private val specialAttention: List<SpecialAttentionItem>,
    private val financialAssets: List<TrackedFinancialAsset>,
    private val checklistItems: List<ChecklistItem>,
    private val reminders: List<ReminderItem>,
    private val fieldNotes: List<FieldNote>,
    private val permitsLicenses: List<PermitLicenseItem>,
    private val subscriptions: List<SubscriptionItem>,
    private val documentAttachments: List<DocumentAttachment>,
    private val upmaRates: List<UpmaRateRecord>,
    private val host: String,
    private val port: Int,
    private val timeoutMs: Int
) {
    operator fun invoke(): Result<String> {
        return try {
            val payload = JSONObject()

            val peopleArr = JSONArray()
            people.forEach { (p, d) ->
                peopleArr.put(JSONObject().apply {
                    put("id", p.id)
                    put("displayName", p.displayName)
                    put("fullName", p.fullName)
                    put("relationshipClass", p.relationshipClass.name)
                    put("notes", p.notes)
                    put("month", d.month)
                    put("day", d.day)
                    put("year", d.year ?: JSONObject.NULL)
                })
            }
            payload.put("people", peopleArr)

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
                    put("id", ev.id)
                    put("title", ev.title)
                    put("startDate", ev.startDate)
                    put("endDate", ev.endDate)
                    put("category", ev.category.name)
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
                    put("radius_meters", r.radiusMeters)
                    put("condition_desc", r.conditionDesc ?: JSONObject.NULL)
                    put("is_alarm", if (r.isAlarm) 1 else 0)
                })
            }
            payload.put("reminders", remindersArr)

            val notesArr = JSONArray()
            fieldNotes.forEach { n ->
                notesArr.put(JSONObject().apply {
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
            for (targetHost in SbxSyncClient.getCandidateHosts(host)) {
                try {
                    val url = URL("http://$targetHost:$port/api/sync/push")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.connectTimeout = timeoutMs
                    conn.readTimeout = timeoutMs
                    
                    try {
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.setRequestProperty("Accept", "application/json")

                        OutputStreamWriter(conn.outputStream, "UTF-8").use { writer ->
                            writer.write(payload.toString())
                            writer.flush()
                        }

                        val responseCode = conn.responseCode
                        if (responseCode in 200..299) {
                            val response = BufferedReader(InputStreamReader(conn.inputStream)).use(BufferedReader::readText)
                            conn.disconnect()
                            return Result.success(response)
                        } else {
                            conn.disconnect()
                            lastException = Exception("HTTP $responseCode on push to SBX ($targetHost)")
                        }
                    } catch (e: Exception) {
                        lastException = e
                    }
                } catch (e: Exception) {
                    lastException = e
                }
            }
            
            Result.failure(lastException ?: Exception("Could not push to SBX Hub at $host"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
