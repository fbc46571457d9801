/*
 * Stand-ins for the intel feeds OsintCollector's five fetchers read:
 *   NWS area forecast discussions  GET https://api.weather.gov/products/types/{type}/locations/{office} -> @graph[] of
 *        the office's products, newest first ({id, issuanceTime, ...}); GET /products/{id} -> the product with its
 *        productText (WMO header and issuance line built from the time, then the sections); unknown id -> 404.
 *   NWS alerts       GET https://api.weather.gov/alerts/active?zone={zone} -> features[] {id, properties.{@id, id,
 *        event, headline, description, instruction (null when none), severity, sent, effective, expires, areaDesc}};
 *        active at "asOf", newest first; a zone without alerts -> no features, a malformed zone -> 400.
 *   USGS             GET https://earthquake.usgs.gov/earthquakes/feed/v1.0/summary/{level}_{period}.geojson
 *        (level significant = sig >= 600, or 4.5/2.5/1.0/all by magnitude; period hour/day/week/month back from
 *        "asOf") -> features[] {id, properties.{mag, place, time, title, url, tsunami, sig}}, newest first.
 *   NOAA SWPC        GET https://services.swpc.noaa.gov/products/alerts.json -> [{product_id, issue_datetime,
 *        message}] issued by "asOf", newest first.
 *   S2 wire (t.me)   GET https://t.me/s/{channel}[?before=N] -> the channel's HTML page: its last 20 posts up to
 *        "asOf" (before N), oldest first, each a tgme_widget_message_wrap block with data-post, the text
 *        (HTML-escaped, lines as <br/>, "//" lines in <b>) and <time datetime>; an unknown channel -> no posts.
 * Data (stubs/data/standins.json): "afd" per office, "alerts" per zone, "quakes", "spaceWeather", "wire" per channel.
 */
package stubs

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object IntelStandIns {
    private const val NWS = "https://api.weather.gov"

    fun install() {
        StandIns.register("earthquake.usgs.gov", ::usgs)
        StandIns.register("services.swpc.noaa.gov", ::swpc)
        StandIns.register("t.me", ::wire)
    }

    private fun list(a: JSONArray?): List<JSONObject> = a?.let { (0 until it.length()).map(it::getJSONObject) } ?: emptyList()

    private fun time(text: String): Instant = OffsetDateTime.parse(text).toInstant()

    /** api.weather.gov's /products and /alerts (WeatherStandIns hands them over: one host). */
    fun nws(req: StandIns.Request): StandIns.Response {
        Regex("/products/types/([A-Z]+)/locations/([A-Z]{3})").matchEntire(req.path)?.let { m ->
            val graph = JSONArray()
            if (m.groupValues[1] == "AFD") afd(m.groupValues[2]).forEach { graph.put(it.first) }
            return StandIns.json(JSONObject().put("@context", JSONObject()).put("@graph", graph))
        }
        Regex("/products/([0-9a-f-]+)").matchEntire(req.path)?.let { m ->
            val offices = StandIns.data.optJSONObject("afd")?.keys()?.asSequence()?.toList().orEmpty()
            val product = offices.flatMap { afd(it) }.firstOrNull { it.first.getString("id") == m.groupValues[1] }
                ?: return WeatherStandIns.problem(404, "Not Found", "Product ${m.groupValues[1]} not found")
            return StandIns.json(product.first.put("productText", product.second))
        }
        if (req.path == "/alerts/active") return alerts(req.query["zone"].orEmpty())
        return WeatherStandIns.problem(404, "Not Found", "No route for ${req.path}")
    }

    /** The office's discussions issued by "asOf", newest first: the listing entry and the product text. */
    private fun afd(office: String): List<Pair<JSONObject, String>> {
        val o = StandIns.data.optJSONObject("afd")?.optJSONObject(office) ?: return emptyList()
        val zone = ZoneId.of(o.getString("tz"))
        return list(o.getJSONArray("products"))
            .filter { !time(it.getString("issued")).isAfter(StandIns.asOf) }
            .sortedByDescending { time(it.getString("issued")) }
            .map { p ->
                val issued = time(p.getString("issued"))
                val id = UUID.nameUUIDFromBytes("AFD-$office-$issued".toByteArray()).toString()
                val local = issued.atZone(zone)
                val text = buildString {
                    append("\n000\n${o.getString("wmo")} K$office ${issued.atZone(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("ddHHmm"))}\n")
                    append("AFD$office\n\nArea Forecast Discussion\nNational Weather Service ${o.getString("name")}\n")
                    append(local.format(DateTimeFormatter.ofPattern("hmm a z EEE MMM d yyyy", Locale.US)))
                    for (s in list(p.getJSONArray("sections"))) {
                        append("\n\n.${s.getString("head")}...\n${s.getString("text")}\n\n&&")
                    }
                    append("\n\n$$\n")
                }
                JSONObject().put("@id", "$NWS/products/$id").put("id", id).put("wmoCollectiveId", o.getString("wmo"))
                    .put("issuingOffice", "K$office").put("issuanceTime", issued.atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")))
                    .put("productCode", "AFD").put("productName", "Area Forecast Discussion") to text
            }
    }

    private fun alerts(zone: String): StandIns.Response {
        if (!zone.matches(Regex("[A-Z]{2}[CZ][0-9]{3}"))) {
            return WeatherStandIns.problem(400, "Bad Request", "Parameter \"zone\" is invalid: $zone")
        }
        val features = JSONArray()
        for (a in list(StandIns.data.optJSONObject("alerts")?.optJSONArray(zone)).sortedByDescending { time(it.getString("sent")) }) {
            val sent = time(a.getString("sent"))
            if (sent.isAfter(StandIns.asOf)) continue
            val expires = sent.plus(Duration.ofHours(a.optLong("hours", 12)))
            if (expires.isBefore(StandIns.asOf)) continue
            val id = "urn:oid:2.49.0.1.840.0.${UUID.nameUUIDFromBytes("$zone-$sent-${a.getString("event")}".toByteArray()).toString().replace("-", "").take(20)}"
            val props = JSONObject()
                .put("@id", "$NWS/alerts/$id").put("id", id).put("areaDesc", a.optString("area", zone))
                .put("sent", a.getString("sent")).put("effective", a.getString("sent"))
                .put("expires", expires.atOffset(OffsetDateTime.parse(a.getString("sent")).offset).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME))
                .put("status", "Actual").put("messageType", "Alert").put("category", "Met")
                .put("severity", a.getString("severity")).put("event", a.getString("event"))
                .put("headline", a.getString("headline")).put("description", a.getString("description"))
                .put("instruction", a.opt("instruction") ?: JSONObject.NULL)
                .put("affectedZones", JSONArray().put("$NWS/zones/forecast/$zone"))
            features.put(JSONObject().put("id", "$NWS/alerts/$id").put("type", "Feature").put("properties", props))
        }
        return StandIns.json(JSONObject().put("type", "FeatureCollection").put("features", features)
            .put("title", "Current watches, warnings, and advisories for $zone").put("updated", StandIns.asOf.toString()))
    }

    private fun usgs(req: StandIns.Request): StandIns.Response {
        val m = Regex("/earthquakes/feed/v1.0/summary/(significant|4\\.5|2\\.5|1\\.0|all)_(hour|day|week|month)\\.geojson").matchEntire(req.path)
            ?: return StandIns.Response(404, "Not Found", "text/plain")
        val (level, period) = m.destructured
        val from = StandIns.asOf.minus(Duration.ofDays(mapOf("hour" to 0L, "day" to 1L, "week" to 7L, "month" to 30L).getValue(period)))
            .minus(Duration.ofHours(if (period == "hour") 1 else 0))
        val quakes = list(StandIns.data.optJSONArray("quakes"))
            .filter { q ->
                val t = time(q.getString("time"))
                !t.isBefore(from) && !t.isAfter(StandIns.asOf) &&
                    if (level == "significant") q.getInt("sig") >= 600 else level == "all" || q.getDouble("mag") >= level.toDouble()
            }
            .sortedByDescending { time(it.getString("time")) }
        val features = JSONArray()
        for (q in quakes) {
            val id = q.getString("id")
            val url = "https://earthquake.usgs.gov/earthquakes/eventpage/$id"
            features.put(JSONObject().put("type", "Feature").put("id", id)
                .put("properties", JSONObject()
                    .put("mag", q.getDouble("mag")).put("place", q.getString("place"))
                    .put("time", time(q.getString("time")).toEpochMilli()).put("url", url).put("detail", "$url.geojson")
                    .put("tsunami", q.optInt("tsunami", 0)).put("sig", q.getInt("sig")).put("type", "earthquake")
                    .put("title", "M ${q.getDouble("mag")} - ${q.getString("place")}"))
                .put("geometry", JSONObject().put("type", "Point").put("coordinates", q.getJSONArray("coordinates"))))
        }
        return StandIns.json(JSONObject().put("type", "FeatureCollection")
            .put("metadata", JSONObject().put("generated", StandIns.asOf.toEpochMilli()).put("url", "https://earthquake.usgs.gov${req.path}")
                .put("title", "USGS ${if (level == "significant") "Significant" else "Magnitude $level+"} Earthquakes, Past ${period.replaceFirstChar(Char::uppercase)}")
                .put("status", 200).put("count", quakes.size))
            .put("features", features))
    }

    private fun swpc(req: StandIns.Request): StandIns.Response {
        if (req.path != "/products/alerts.json") return StandIns.Response(404, "Not Found", "text/plain")
        val issued = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
        fun at(a: JSONObject) = LocalDateTime.parse(a.getString("issue_datetime"), issued).toInstant(ZoneOffset.UTC)
        val out = JSONArray()
        list(StandIns.data.optJSONArray("spaceWeather"))
            .filter { !at(it).isAfter(StandIns.asOf) }
            .sortedByDescending { at(it) }
            .forEach { out.put(JSONObject().put("product_id", it.getString("product_id")).put("issue_datetime", it.getString("issue_datetime"))
                .put("message", it.getString("message").replace("\n", "\r\n"))) }
        return StandIns.json(out)
    }

    private fun wire(req: StandIns.Request): StandIns.Response {
        val channel = req.path.removePrefix("/s/").trimEnd('/')
        val before = req.query["before"]?.toIntOrNull() ?: Int.MAX_VALUE
        val posts = list(StandIns.data.optJSONObject("wire")?.optJSONArray(channel))
            .filter { it.getInt("post") < before && !time(it.getString("date")).isAfter(StandIns.asOf) }
            .sortedBy { it.getInt("post") }
            .takeLast(20)
        val html = StringBuilder("<!DOCTYPE html>\n<html>\n<head><meta charset=\"utf-8\"><title>$channel – Telegram</title></head>\n")
        html.append("<body class=\"widget_frame_base tgme_widget body_widget_post\">\n<section class=\"tgme_channel_history js-message_history\">\n")
        for (p in posts) {
            val ref = "$channel/${p.getInt("post")}"
            val date = OffsetDateTime.parse(p.getString("date"))
            val text = p.getString("text").lines().joinToString("<br/>") { line ->
                val escaped = line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
                if (line.startsWith("//")) "<b>$escaped</b>" else escaped
            }
            html.append("<div class=\"tgme_widget_message_wrap js-widget_message_wrap\">")
                .append("<div class=\"tgme_widget_message text_not_supported_wrap js-widget_message\" data-post=\"$ref\">")
                .append("<div class=\"tgme_widget_message_bubble\">")
                .append("<div class=\"tgme_widget_message_text js-message_text\" dir=\"auto\">$text</div>")
                .append("<div class=\"tgme_widget_message_footer compact js-message_footer\"><div class=\"tgme_widget_message_info short js-message_info\">")
                .append("<span class=\"tgme_widget_message_meta\"><a class=\"tgme_widget_message_date\" href=\"https://t.me/$ref\">")
                .append("<time datetime=\"${date.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)}\" class=\"time\">${date.format(DateTimeFormatter.ofPattern("HH:mm"))}</time>")
                .append("</a></span></div></div></div></div></div>\n")
        }
        html.append("</section>\n</body>\n</html>\n")
        return StandIns.Response(200, html.toString(), "text/html; charset=utf-8")
    }
}
