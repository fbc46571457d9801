package com.example.lyra.ui.sidereal.charts

/**
 * Supported chart timeframes and the number of records each covers.
 */
enum class ChartTimeframe(val label: String, val recordCount: Int) {
    ONE_WEEK("7D", 7),
    ONE_MONTH("30D", 30),
    THREE_MONTHS("90D", 90),
    ONE_YEAR("1Y", 365),
    /**
     * Int.MAX_VALUE means take every record; callers must not add to it.
     */
    ALL("ALL", Int.MAX_VALUE)
}
