/*
 * Renders three stacked cards from one analytics summary. The first card shows the spread regime
 * with the current spread, the 30-day mean, the 30-day volatility and a signal text. The second
 * card shows two 52-week range gauges, one for GSR and one for GeSeR. The third card shows coin
 * premiums and goldback rates. Data flows one way from the UpmaAnalyticsSummary and its
 * latestRecord into Text and LinearProgressIndicator, and no state is held, so each recomposition
 * rebuilds everything from the arguments. The regime picks one color that tints the first card's
 * border, its badge and its current-spread figure.
 */
package com.example.lyra.ui.sidereal.charts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.data.models.SpreadRegime
import com.example.lyra.data.models.UpmaAnalyticsSummary
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraSurfaceVariant
import com.example.lyra.theme.lyraTertiaryGreen
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary
import java.util.Locale

/**
 * Stateless composable that reads every value straight from analytics and its latestRecord, so the
 * caller controls updates only by passing a new summary.
 */
@Composable
fun SoundMoneyAnalyticsCards(
    analytics: UpmaAnalyticsSummary?,
    modifier: Modifier = Modifier
) {
    // A null summary emits nothing at all: the outer Column is never composed, so the caller's
    // modifier is unused and the slot takes no space.
    if (analytics == null) return
    // All three cards read fields of latestRecord, so a summary without one renders nothing rather
    // than cards with partial data; after this line latestRecord is non-null for the rest of the
    // body.
    val latestRecord = analytics.latestRecord ?: return

    // An exhaustive when over the enum with no else branch: expanded maps to cyan, equilibrium to
    // green and compressed to red. Adding a regime constant stops this expression compiling until
    // a color is chosen for it.
    val spreadColor = when (analytics.regime) {
        SpreadRegime.EXPANDED -> lyraSecondaryCyan
        SpreadRegime.EQUILIBRIUM -> lyraTertiaryGreen
        SpreadRegime.COMPRESSED -> lyraAlertRed
    }

    // The caller's modifier is applied only to this outer column, and each card starts from a
    // fresh Modifier; the 10.dp spacedBy sets the gap between the three cards.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Card 1: Spread regime indicator
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, spreadColor.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            // The 14.dp inner padding is shared by all three cards, so their contents line up on
            // the same left edge.
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // SpaceBetween pushes the title to the left edge and the regime badge to the right
                // edge of the card.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "SPECIE SPREAD REGIME // ALLOCATION MATRIX",
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = lyraPrimaryGold,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    )
                    // Modifier order matters here: clip comes before background so the tinted fill
                    // follows the 4.dp corners, the border is drawn on the same shape, and padding
                    // comes last so it spaces the label inside the coloured box rather than
                    // outside it.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(spreadColor.copy(alpha = 0.15f))
                            .border(1.dp, spreadColor.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        // The badge text, the badge border and the fill all use spreadColor at
                        // different alphas, so the regime reads as one colour.
                        Text(
                            text = analytics.regime.label,
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = spreadColor,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                }

                // Fixed gap between the header row and the metrics strip below it.
                Spacer(modifier = Modifier.height(10.dp))

                // Metric strip: clip precedes background so the variant surface gets rounded 6.dp
                // corners, and the horizontal padding keeps the edge columns off the rounded
                // edges.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(lyraSurfaceVariant)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The left column takes the default start alignment, the middle one is centred
                    // and the right one is end-aligned, so under SpaceBetween the three figures
                    // sit flush left, centre and right.
                    Column {
                        Text(
                            text = "CURRENT SPREAD (Δ)",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = lyraTextSecondary,
                                fontSize = 8.sp
                            )
                        )
                        // "%+.2f" always prints a sign and two decimals, so 1.234 shows as "+1.23"
                        // and -0.5 as "-0.50". Locale.US keeps the decimal point a dot whatever
                        // the device locale.
                        Text(
                            text = String.format(Locale.US, "%+.2f", latestRecord.spread),
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = spreadColor,
                                fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }

                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "30D MEAN SPREAD",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = lyraTextSecondary,
                                fontSize = 8.sp
                            )
                        )
                        // Same signed format as the current spread but in the primary text colour,
                        // so only the current figure carries the regime colour.
                        Text(
                            text = String.format(Locale.US, "%+.2f", analytics.meanSpread30D),
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = lyraTextPrimary,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }

                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            text = "30D SPREAD VOL (σ)",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = lyraTextSecondary,
                                fontSize = 8.sp
                            )
                        )
                        // The volatility is shown as a band width with a literal ± prefix, so
                        // 0.456 renders as "±0.46".
                        Text(
                            text = String.format(Locale.US, "±%.2f", analytics.spreadVolatility30D),
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = lyraSecondaryCyan,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                }

                // A smaller gap separates the numbers from the explanatory signal text.
                Spacer(modifier = Modifier.height(8.dp))

                // actionableSignal is displayed as given, with no truncation or line limit, so a
                // long signal grows the card's height.
                Text(
                    text = analytics.actionableSignal,
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = lyraTextPrimary,
                        fontSize = 10.sp,
                        lineHeight = 14.sp
                    )
                )
            }
        }

        // Card 2: 52-Week Normalization Range Gauges (GSR & GeSeR)
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraBorder, RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            // The second card's border uses the neutral lyraBorder colour rather than the regime
            // colour, because these gauges do not depend on the spread regime.
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The header states the frame both gauges use: the bar's left end is the 52-week
                // low and its right end is the 52-week high.
                Text(
                    text = "MACRO ENVELOPE // 52-WEEK HIGH / LOW BOUNDS",
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = lyraPrimaryGold,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    )
                )

                Spacer(modifier = Modifier.height(10.dp))

                // 1. GSR gauge
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The gauge label is gold to match the gold bar drawn below it.
                    Text(
                        text = "COMEX SPOT GSR",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = lyraPrimaryGold,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    // This line shows the current ratio with the 30-day mean next to it, both to
                    // two decimals, such as "CURRENT 84.37 (30D μ: 82.10)".
                    Text(
                        text = "CURRENT ${String.format(Locale.US, "%.2f", latestRecord.wmGsr)} (30D μ: ${String.format(Locale.US, "%.2f", analytics.meanGsr30D)})",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = lyraTextSecondary,
                            fontSize = 9.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                }

                // The bar fill is the current value's position within the 52-week range, (current
                // - low) / (high - low), clamped to 0..1. With low 80, high 100 and current 85 the
                // fill is 0.25, and a current value of 105 gives 1.25, which is clamped to a full
                // bar. When high is not above low, the divisor would be zero or negative, so the
                // bar falls back to half full.
                val gsrProgress = if (analytics.highGsr52W > analytics.lowGsr52W) {
                    ((latestRecord.wmGsr - analytics.lowGsr52W) / (analytics.highGsr52W - analytics.lowGsr52W)).coerceIn(0.0, 1.0).toFloat()
                } else 0.5f

                // A small gap separates the label row from the bar.
                Spacer(modifier = Modifier.height(4.dp))
                // The lambda form of progress reads gsrProgress when the bar draws; the value is
                // computed during composition and only changes when this composable recomposes
                // with new data.
                LinearProgressIndicator(
                    progress = { gsrProgress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = lyraPrimaryGold,
                    trackColor = lyraSurfaceVariant
                )
                // The low and high labels are spread to the two ends of the row, so they sit under
                // the bar's 0 and 1 ends.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "52W LOW: ${String.format(Locale.US, "%.2f", analytics.lowGsr52W)}",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = lyraTextSecondary,
                            fontSize = 8.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                    Text(
                        text = "52W HIGH: ${String.format(Locale.US, "%.2f", analytics.highGsr52W)}",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = lyraTextSecondary,
                            fontSize = 8.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                }

                // The GeSeR gauge repeats the GSR layout with upmaGeser and its own 52-week
                // bounds. Its progress uses the same clamped (current - low) / (high - low) rule,
                // with the same 0.5 fallback when the range is flat or inverted.
                Spacer(modifier = Modifier.height(10.dp))

                // 2. GeSeR gauge
                val geserProgress = if (analytics.highGeser52W > analytics.lowGeser52W) {
                    ((latestRecord.upmaGeser - analytics.lowGeser52W) / (analytics.highGeser52W - analytics.lowGeser52W)).coerceIn(0.0, 1.0).toFloat()
                } else 0.5f

                // This header row has the same shape as the GSR one, but in cyan to match the bar
                // drawn below it.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "UPMA EAGLE GeSeR",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = lyraSecondaryCyan,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    // The current GeSeR and its 30-day mean are both printed to two decimals with
                    // Locale.US.
                    Text(
                        text = "CURRENT ${String.format(Locale.US, "%.2f", latestRecord.upmaGeser)} (30D μ: ${String.format(Locale.US, "%.2f", analytics.meanGeser30D)})",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = lyraTextSecondary,
                            fontSize = 9.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                }

                Spacer(modifier = Modifier.height(4.dp))
                // This bar is coloured cyan, unlike the gold GSR bar, so the two gauges can be
                // told apart at a glance.
                LinearProgressIndicator(
                    progress = { geserProgress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = lyraSecondaryCyan,
                    trackColor = lyraSurfaceVariant
                )
                // The bound labels show the same 52-week low and high that were used to scale
                // geserProgress, so the fill matches the numbers printed under it.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = "52W LOW: ${String.format(Locale.US, "%.2f", analytics.lowGeser52W)}",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = lyraTextSecondary,
                            fontSize = 8.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                    Text(
                        text = "52W HIGH: ${String.format(Locale.US, "%.2f", analytics.highGeser52W)}",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = lyraTextSecondary,
                            fontSize = 8.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                }
            }
        }

        // Card 3: Physical coin premiums and goldback rates
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraBorder, RoundedCornerShape(8.dp)),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            // The third card's layout follows the other two, with the same padding and alignment.
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Title on the left, record count on the right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "PHYSICAL PREMIUMS & GOLDBACKS",
                        style = MaterialTheme.typography.labelMedium.copy(
                            color = lyraPrimaryGold,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    )
                    // This shows totalHistoricalCount as is, so a count of zero still prints "0
                    // ARCHIVE RECORDS".
                    Text(
                        text = "${analytics.totalHistoricalCount} ARCHIVE RECORDS",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = lyraTertiaryGreen,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                // Four columns are spread by SpaceBetween with top alignment. Only the last column
                // is end-aligned, so its text lines up with the card's right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Column {
                        Text(
                            text = "AU EAGLE PREMIUM",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = lyraTextSecondary,
                                fontSize = 8.sp
                            )
                        )
                        // "%+.1f%%" prints a signed value to one decimal, followed by a literal
                        // percent sign from the doubled %%, so 4.27 renders as "+4.3%" and -1.04
                        // as "-1.0%".
                        Text(
                            text = String.format(Locale.US, "%+.1f%%", latestRecord.goldOuncePremiumPercent),
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = lyraPrimaryGold,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }

                    Column {
                        Text(
                            text = "AG EAGLE PREMIUM",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = lyraTextSecondary,
                                fontSize = 8.sp
                            )
                        )
                        // This premium uses the same signed one-decimal percent format, in cyan to
                        // pair it with the silver-coloured GeSeR gauge.
                        Text(
                            text = String.format(Locale.US, "%+.1f%%", latestRecord.silverDollarPremiumPercent),
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = lyraSecondaryCyan,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }

                    Column {
                        Text(
                            text = "GB PER AU OZ",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = lyraTextSecondary,
                                fontSize = 8.sp
                            )
                        )
                        // "%.0f" rounds to a whole number, so 118.6 shows as "119 GB".
                        Text(
                            text = String.format(Locale.US, "%.0f GB", latestRecord.goldbacksPerGoldOunce),
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = lyraTertiaryGreen,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }

                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            text = "GB PER AG SD",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = lyraTextSecondary,
                                fontSize = 8.sp
                            )
                        )
                        // This rate keeps one decimal, so 3.14 shows as "3.1 GB".
                        Text(
                            text = String.format(Locale.US, "%.1f GB", latestRecord.goldbacksPerSilverDollar),
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = lyraTextPrimary,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                }
            }
        }
    }
}
