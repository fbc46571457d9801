/*
 * Renders the body of one birthday card from a single occurrence, a preformatted age string and a
 * tag colour, all supplied through the constructor. The left side shows the name with a coloured
 * relationship tag, an optional full-name line, and the date with the age. The right side shows
 * the countdown in days and an edit hint. The class holds no mutable state, so each recomposition
 * draws only from the three constructor values.
 */
package com.example.lyra.ui.perigee

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.lyra.perigee.BirthdayOccurrence

/**
 * The caller formats the age text and picks the tag colour, so this class only lays them out and
 * does no date or age maths itself.
 */
internal class PerigeeCardContent(
    private val occurrence: BirthdayOccurrence,
    private val ageText: String,
    private val tagColor: Color
) {
    /**
     * Content is an extension on ColumnScope, so it can only be called from inside a Column and
     * emits its Row as a child of that Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the left column all the width the right column does not take, so
            // long names wrap or clip on the left and the countdown stays at its natural width.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = occurrence.person.displayName,
                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium.copy(
                            color = com.example.lyra.theme.lyraTextPrimary,
                            fontWeight = FontWeight.Bold
                        )
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // The badge fills with the tag colour at 15% alpha and draws its text in the
                    // full colour, so one colour value styles both the fill and the text.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(3.dp))
                            .background(tagColor.copy(alpha = 0.15f))
                            .padding(horizontal = 4.dp, vertical = 1.dp)
                    ) {
                        Text(
                            text = occurrence.person.relationshipClass.name,
                            style = androidx.compose.material3.MaterialTheme.typography.labelSmall.copy(
                                color = tagColor,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }

                // The full name appears only when it is non-null and differs from displayName, so
                // a person whose two names match gets no repeated line.
                occurrence.person.fullName?.let { full ->
                    if (full != occurrence.person.displayName) {
                        Text(
                            text = full,
                            style = androidx.compose.material3.MaterialTheme.typography.labelSmall.copy(
                                color = com.example.lyra.theme.lyraTextSecondary
                            )
                        )
                    }
                }

                // The date and age are joined with a bullet, so "Mar 4" and "turns 30" become "Mar
                // 4 • turns 30".
                Text(
                    text = "${occurrence.formattedDate} • $ageText",
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall.copy(
                        color = com.example.lyra.theme.lyraTextSecondary
                    )
                )
            }

            Column(horizontalAlignment = Alignment.End) {
                // daysAway is compared as a Long; 0 shows "TODAY" in the alert red, while 5 shows
                // "5d" in the primary text colour.
                Text(
                    text = if (occurrence.daysAway == 0L) "TODAY" else "${occurrence.daysAway}d",
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium.copy(
                        color = if (occurrence.daysAway == 0L) com.example.lyra.theme.lyraAlertRed else com.example.lyra.theme.lyraTextPrimary,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace
                    )
                )
                // This label is static text, and this class attaches no click handler to it.
                Text(
                    text = "Tap to edit",
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall.copy(
                        color = com.example.lyra.theme.lyraTextSecondary,
                        fontSize = 9.sp
                    )
                )
            }
        }
    }
}
