package com.example.lyra.data.models

/**
 * @deprecated Renamed to [SpreadRegime]. Physical coin premium disparities do NOT constitute
 * instantaneous arbitrage.
 */
@Deprecated(
    message = "Renamed to SpreadRegime. Physical coin premium disparities do NOT constitute instantaneous arbitrage.",
    replaceWith = ReplaceWith("SpreadRegime")
)
/**
 * Alias kept so code using the old name still compiles and resolves to SpreadRegime.
 */
typealias ArbitrageRegime = SpreadRegime
