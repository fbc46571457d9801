/*
 * Holds the figures calculateMetrics produces: the active count, status counts, monthly and annual
 * totals, upcoming items and monthly cost per category.
 */
package com.example.lyra.perigee

import com.example.lyra.data.models.SubscriptionCategory
import com.example.lyra.data.models.SubscriptionItem

data class SubscriptionMetrics(
    val totalActiveCount: Int,
    val monthlyBurn: Double,
    val annualSpend: Double,
    val renewingSoonCount: Int,
    val dueTodayCount: Int,
    val pastDueCount: Int,
    val upcomingItems: List<SubscriptionItem>,
    val categoryBreakdown: Map<SubscriptionCategory, Double>
)
