package com.example.lyra.core.vega.math

/**
 * Which way a two-leg rotation runs (see [RotationSimulationResult] and [TradeThesis]).
 */
enum class RotationDirection
