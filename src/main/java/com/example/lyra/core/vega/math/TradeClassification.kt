package com.example.lyra.core.vega.math

/**
 * The kind of trade a [TradeThesis] describes.
 */
enum class TradeClassification
