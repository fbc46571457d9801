/*
 * Stand-in for the SBX hub, the home server the app syncs with (SbxSyncClient, SbxSyncManager) and asks for
 * releases (SbxUpdateManager). The real hub is not in this repository: this one is written from the client's
 * side of the protocol only. Plain HTTP on 127.0.0.1:8443 (the client's port), no auth:
 *   GET  /api/status         -> online, with counts of its store
 *   POST /api/sync/push      -> merges each pushed array by id (briefings by timestamp), then applies
 *                               deletedPersonIds / deletedPersonNames. The app pushes its whole store every
 *                               round (every array): a row its last whole push held and this one lacks was
 *                               deleted on the device, so it is dropped (rows merged from other pushes stay;
 *                               briefings and UPMA rates, sent as the newest 50 / 30 only, are never dropped)
 *   GET  /api/sync/pull      -> its store in the shapes the client reads: snake_case keys, 0/1 flags, the
 *                               client's ids, `title` always present; OSINT dispatches and UPMA rates come
 *                               from its data file (stubs/data/sbxhub.json, or -Dstubs.sbxhub.data)
 *   GET  /api/update/latest  -> the release in the data file (SbxUpdateManager.LATEST_RELEASE_PATH)
 * The store lives in memory for the run. Started once per JVM: a second start() (another class loader, e.g.
 * Robolectric's) finds the port recorded in the system property and does nothing.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object SbxHub {
    const val PORT = 8443
    private const val STARTED = "stubs.sbxhub.port"

    /** Arrays the client pushes, by the name the pull sends them under. */
    private val arrays = listOf(
        "people", "events", "rentPayments", "briefings", "weatherLocations", "specialAttention", "financialAssets",
        "checklistItems", "reminders", "fieldNotes", "permitsLicenses", "subscriptions", "documentAttachments", "upmaRates"
    )
    private val store = arrays.associateWith { LinkedHashMap<String, JSONObject>() }
    private var data = JSONObject()
    private var nextBriefingId = 1L
    /** Keys of each array in the last whole-store push. */
    private val lastWhole = mutableMapOf<String, Set<String>>()

    @Synchronized
    fun start() {
        if (System.getProperty(STARTED) != null) return
        data = JSONObject(File(System.getProperty("stubs.sbxhub.data", "stubs/data/sbxhub.json")).readText())
        data.optJSONArray("upmaRates")?.let { rates ->
            for (i in 0 until rates.length()) rates.getJSONObject(i).let { store.getValue("upmaRates")[it.getString("rateDate")] = it }
        }
        val server = bind()
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "sbx hub stand-in").apply { isDaemon = true } }
        server.createContext("/") { ex ->
            val (status, body) = try {
                route(ex)
            } catch (e: Exception) {
                500 to JSONObject().put("error", e.toString())
            }
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty(STARTED, PORT.toString())
    }

    /** Another run (another checkout's tests) may hold the port: wait for it rather than fail. */
    private fun bind(): HttpServer {
        val deadline = System.currentTimeMillis() + 15 * 60_000L
        while (true) {
            try {
                return HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0)
            } catch (e: BindException) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(500)
            }
        }
    }

    @Synchronized
    private fun route(ex: HttpExchange): Pair<Int, JSONObject> {
        val path = ex.requestURI.path
        return when {
            ex.requestMethod == "GET" && path == "/api/status" -> 200 to status()
            ex.requestMethod == "POST" && path == "/api/sync/push" -> {
                push(JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)))
                200 to JSONObject().put("status", "OK").put("syncTimestamp", Instant.now().toString())
            }
            ex.requestMethod == "GET" && path == "/api/sync/pull" -> 200 to pull()
            ex.requestMethod == "GET" && path == "/api/update/latest" -> 200 to data.getJSONObject("release")
            else -> 404 to JSONObject().put("error", "no route ${ex.requestMethod} $path")
        }
    }

    private fun status() = JSONObject()
        .put("status", "ONLINE")
        .put("service", "SBX Hub (stand-in)")
        .put("serverTime", Instant.now().toString())
        .put("host", "127.0.0.1")
        .put("database", JSONObject()
            .put("peopleCount", store.getValue("people").size)
            .put("activeEventsCount", store.getValue("events").values.count { it.optBoolean("isActive", true) })
            .put("rentPaymentsCount", store.getValue("rentPayments").size)
            .put("briefingsCount", store.getValue("briefings").size)
            .put("osintCount", data.optJSONArray("osintDispatches")?.length() ?: 0))

    private fun push(body: JSONObject) {
        val whole = arrays.all { body.has(it) }
        for (name in arrays) {
            val rows = body.optJSONArray(name) ?: continue
            val table = store.getValue(name)
            val keys = mutableSetOf<String>()
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                val key = when (name) {
                    "briefings" -> row.optString("timestamp")
                    "upmaRates" -> row.optString("rateDate")
                    else -> row.opt("id").toString()
                }
                if (name == "briefings") row.put("id", table[key]?.optLong("id") ?: nextBriefingId++)
                // the hub's own UPMA ledger (its data file) wins over rates a device scraped
                if (name == "upmaRates") table.putIfAbsent(key, row) else table[key] = row
                keys += key
            }
            if (whole && name != "upmaRates" && name != "briefings") {
                lastWhole[name]?.minus(keys)?.forEach { table.remove(it) }
                lastWhole[name] = keys
            }
        }
        val people = store.getValue("people")
        body.optJSONArray("deletedPersonIds")?.let { ids ->
            for (i in 0 until ids.length()) people.remove(ids.get(i).toString())
        }
        body.optJSONArray("deletedPersonNames")?.let { names ->
            for (i in 0 until names.length()) {
                val name = names.getString(i).trim()
                people.values.removeIf { it.optString("displayName").trim().equals(name, ignoreCase = true) }
            }
        }
    }

    private fun pull(): JSONObject {
        val out = JSONObject().put("syncTimestamp", Instant.now().toString())
        for (name in arrays) {
            val rows = JSONArray()
            store.getValue(name).values.forEach { row ->
                val o = snakeCase(row)
                if (name == "permitsLicenses" || name == "subscriptions") o.put("title", o.optString("title", ""))
                rows.put(o)
            }
            out.put(if (name == "briefings") "recentBriefings" else name, rows)
        }
        val osint = JSONArray()
        data.optJSONArray("osintDispatches")?.let { for (i in 0 until it.length()) osint.put(snakeCase(it.getJSONObject(i))) }
        return out.put("osintDispatches", osint)
    }

    /** fullText -> full_text, isActive -> is_active, true/false -> 1/0. */
    private fun snakeCase(row: JSONObject): JSONObject {
        val o = JSONObject()
        for (key in row.keys()) {
            val v = row.get(key)
            o.put(key.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase(), if (v is Boolean) (if (v) 1 else 0) else v)
        }
        return o
    }
}
