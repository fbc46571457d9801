/*
 * Stand-in for the UPMA public rates service UpmaRateService reads:
 *   GET https://api.upma.org/api/public/rates[?date=yyyy-MM-dd] -> one JSON object under the hub's snake_case UPMA
 *   names: the latest fix on or before the date (default: the "asOf" day in Mountain Time) with rate_date,
 *   day_of_rate and previous_day_of_rate (weekdays of this and the fix before), spot and UPMA rates,
 *   gold_ounce_rate (50 gold dollars), buy-backs, *_rate_change against the fix before ("+0.42%"),
 *   fetched_at_formatted. No fix by then -> 404.
 * Data ("upma" in stubs/data/standins.json): "rates", one object per fixing day.
 */
package stubs

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONObject

object UpmaStandIn {
    private val denver = ZoneId.of("America/Denver")

    fun install() {
        StandIns.register("api.upma.org", ::rates)
    }

    private fun rates(req: StandIns.Request): StandIns.Response {
        if (req.path != "/api/public/rates") return StandIns.json(JSONObject().put("error", "Not found"), 404)
        val day = req.query["date"]?.let(LocalDate::parse) ?: StandIns.asOf.atZone(denver).toLocalDate()
        val all = StandIns.data.optJSONObject("upma")?.optJSONArray("rates")
        val fixes = (0 until (all?.length() ?: 0)).map { all!!.getJSONObject(it) }
            .filter { LocalDate.parse(it.getString("rate_date")) <= day }
            .sortedBy { it.getString("rate_date") }
        val fix = fixes.lastOrNull() ?: return StandIns.json(JSONObject().put("error", "No rate fixed on or before $day"), 404)
        val previous = fixes.getOrNull(fixes.size - 2)
        fun weekday(f: JSONObject?) =
            f?.let { LocalDate.parse(it.getString("rate_date")).dayOfWeek.getDisplayName(TextStyle.FULL, Locale.US) } ?: ""
        fun change(key: String): String {
            val before = previous?.optDouble(key, 0.0) ?: 0.0
            val pct = if (before > 0.0) (fix.getDouble(key) - before) / before * 100.0 else 0.0
            return String.format(Locale.US, "%+.2f%%", pct)
        }
        val out = JSONObject(fix.toString())
            .put("day_of_rate", weekday(fix))
            .put("previous_day_of_rate", weekday(previous))
            .put("gold_ounce_rate", Math.round(fix.getDouble("gold_dollar_rate") * 50.0 * 100.0) / 100.0)
            .put("gold_rate_change", change("gold_dollar_rate"))
            .put("silver_rate_change", change("silver_dollar_rate"))
            .put("goldback_rate_change", change("goldback_rate"))
            .put("fetched_at_formatted", StandIns.asOf.atZone(denver).format(DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a z", Locale.US)))
        return StandIns.json(out)
    }
}
