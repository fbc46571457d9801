/*
 * Stand-ins for the market services MarketService calls (quotes, then the Coinbase fallback; price history):
 *   Yahoo Finance chart  GET https://query1.finance.yahoo.com/v8/finance/chart/{symbol}?interval=1d&range={range}
 *     -> chart.result[0] with meta (regularMarketPrice = the last close, regularMarketChangePercent against the
 *        close before it), timestamp[] and indicators.quote[0].close[] of the daily bars within the range
 *        (1d, 5d: that many bars; 1mo, 3mo, 6mo, 1y, 2y, 5y, 10y: bars after that span before the last; ytd; max).
 *        Unknown symbol -> 404 chart.error "Not Found"; another interval or range -> 422.
 *   Coinbase spot        GET https://api.coinbase.com/v2/prices/{BASE-CURRENCY}/spot -> data.{base, currency, amount}
 *        (amount a string); unknown pair -> 404 errors[].
 * Data ("markets" in stubs/data/standins.json): per Yahoo symbol its daily closes, oldest first, ending on the day
 * of "asOf" (crypto "-USD" symbols trade every day, the others on weekdays; null = a day without a close); per
 * Coinbase pair its spot amount.
 */
package stubs

import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

object MarketStandIns {
    fun install() {
        StandIns.register("query1.finance.yahoo.com", ::chart)
        StandIns.register("api.coinbase.com", ::spot)
    }

    private fun markets() = StandIns.data.optJSONObject("markets") ?: JSONObject()

    private fun chartError(status: Int, code: String, description: String) = StandIns.json(
        JSONObject().put("chart", JSONObject().put("result", JSONObject.NULL)
            .put("error", JSONObject().put("code", code).put("description", description))), status
    )

    private fun chart(req: StandIns.Request): StandIns.Response {
        val symbol = URLDecoder.decode(req.path.removePrefix("/v8/finance/chart/"), "UTF-8").uppercase()
        val closes = markets().optJSONObject("yahoo")?.optJSONArray(symbol)
        if (!req.path.startsWith("/v8/finance/chart/") || closes == null) {
            return chartError(404, "Not Found", "No data found, symbol may be delisted")
        }
        val interval = req.query["interval"] ?: "1d"
        val range = req.query["range"] ?: "1mo"
        val everyDay = symbol.endsWith("-USD")
        // The day of each close, counted back from the last one.
        val days = ArrayList<LocalDate>()
        var day = StandIns.asOf.atZone(ZoneOffset.UTC).toLocalDate()
        repeat(closes.length()) {
            while (!everyDay && day.dayOfWeek in setOf(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY)) day = day.minusDays(1)
            days.add(0, day)
            day = day.minusDays(1)
        }
        val last = days.last()
        val first = Regex("(\\d+)(d|mo|y)").matchEntire(range)?.destructured?.let { (n, unit) ->
            when (unit) {
                "d" -> days[maxOf(0, days.size - n.toInt())]
                "mo" -> last.minusMonths(n.toLong()).plusDays(1)
                else -> last.minusYears(n.toLong()).plusDays(1)
            }
        } ?: when (range) {
            "ytd" -> last.withDayOfYear(1)
            "max" -> days.first()
            else -> null
        }
        if (interval != "1d" || first == null) {
            return chartError(422, "Unprocessable Entity", "Invalid input - interval=$interval range=$range")
        }
        val timestamps = JSONArray()
        val close = JSONArray()
        for (i in days.indices) {
            if (days[i] < first) continue
            // Daily bars carry the session's opening time, 13:30 UTC.
            timestamps.put(days[i].atTime(13, 30).toEpochSecond(ZoneOffset.UTC))
            close.put(closes.opt(i))
        }
        val priced = (0 until closes.length()).filter { !closes.isNull(it) }
        val price = closes.getDouble(priced.last())
        val previous = closes.getDouble(priced[maxOf(0, priced.size - 2)])
        val meta = JSONObject()
            .put("currency", "USD")
            .put("symbol", symbol)
            .put("instrumentType", if (everyDay) "CRYPTOCURRENCY" else if (symbol.endsWith("=F")) "FUTURE" else "EQUITY")
            .put("regularMarketTime", last.atTime(20, 0).toEpochSecond(ZoneOffset.UTC))
            .put("regularMarketPrice", price)
            .put("chartPreviousClose", previous)
            .put("regularMarketChangePercent", (price - previous) / previous * 100.0)
            .put("dataGranularity", interval)
            .put("range", range)
        val result = JSONObject().put("meta", meta).put("timestamp", timestamps)
            .put("indicators", JSONObject().put("quote", JSONArray().put(JSONObject().put("close", close))))
        return StandIns.json(JSONObject().put("chart", JSONObject().put("result", JSONArray().put(result)).put("error", JSONObject.NULL)))
    }

    private fun spot(req: StandIns.Request): StandIns.Response {
        val match = Regex("/v2/prices/([A-Za-z0-9]+)-([A-Za-z]+)/spot").matchEntire(req.path)
        val pair = match?.let { "${it.groupValues[1]}-${it.groupValues[2]}".uppercase() }
        val amount = pair?.let { markets().optJSONObject("coinbase")?.opt(it) }
        if (match == null || amount == null) {
            return StandIns.json(JSONObject().put("errors", JSONArray().put(
                JSONObject().put("id", "not_found").put("message", "Invalid currency pair ${pair ?: req.path}"))), 404)
        }
        return StandIns.json(JSONObject().put("data", JSONObject()
            .put("base", pair.substringBefore('-')).put("currency", pair.substringAfter('-')).put("amount", amount.toString())))
    }
}
