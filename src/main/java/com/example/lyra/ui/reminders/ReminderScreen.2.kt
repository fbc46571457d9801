/*
 * Renders one reminder as a compact card whose look and controls follow from its status and from
 * the date passed in. Three flags (handled, muted, snoozed) are computed once at the top and then
 * drive the border colour, the card's opacity, the title and body colours, the snooze badge and
 * the mute toggle label. The card holds no state of its own: every button only calls the matching
 * callback, and the caller must update the item and recompose for the card to change.
 */
package com.example.lyra.ui.reminders

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.lyra.data.models.ReminderItem
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.theme.lyraAccentGreen
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraError
import com.example.lyra.theme.lyraOnSurfaceMuted
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary

import java.time.LocalDate

/**
 * Callers pass currentDate so that date-specific mute and snooze checks are judged against the day
 * being shown. The five callbacks take no arguments, so the caller must already know which item
 * each one belongs to.
 */
@Composable
fun ReminderItemCard(
    item: ReminderItem,
    currentDate: LocalDate,
    onEdit: () -> Unit,
    onSnooze: () -> Unit,
    onToggleMute: () -> Unit,
    onMarkHandled: () -> Unit,
    onAcknowledge: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Handled depends only on the status field, with no date check, unlike the muted and snoozed
    // flags below.
    val isHandled = item.status == ReminderStatus.HANDLED
    // An item counts as muted if any one of three sources says so: the MUTED status, a permanent
    // mute, or a mute that applies on currentDate. The flags are not exclusive, so an item can be
    // handled, muted and snoozed at once.
    val isMuted = item.status == ReminderStatus.MUTED || item.isPermanentlyMuted() || item.isMutedOn(currentDate)
    val isSnoozed = item.status == ReminderStatus.SNOOZED || item.isSnoozedOn(currentDate)
    
    // A handled item is drawn at 60% opacity, and that applies to every child, including the
    // controls.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .alpha(if (isHandled) 0.6f else 1f)
            .border(
                1.dp,
                when {
                    // The first matching branch wins, so handled outranks snoozed, and snoozed
                    // outranks muted. For example, a handled item that is also snoozed gets the
                    // plain border, not the cyan one.
                    isHandled -> lyraBorder
                    isSnoozed -> lyraSecondaryCyan.copy(alpha = 0.6f)
                    isMuted -> lyraTextSecondary.copy(alpha = 0.4f)
                    else -> lyraPrimaryGold.copy(alpha = 0.5f)
                },
                RoundedCornerShape(10.dp)
            ),
        shape = RoundedCornerShape(10.dp),
        colors = CardDefaults.cardColors(containerColor = lyraSurface)
    ) {
        Column(modifier = Modifier.padding(8.dp)) {
                // Snooze Indicator
                if (isSnoozed) {
                    Surface(
                        color = lyraSecondaryCyan.copy(alpha = 0.2f),
                        shape = RoundedCornerShape(4.dp),
                        modifier = Modifier.padding(bottom = 4.dp)
                    ) {
                        // Handled is checked first, so a handled item that is still snoozed on
                        // currentDate shows the cancellation text. The until-date text appears
                        // only when the status is SNOOZED and a date is stored. If the status is
                        // SNOOZED with no date and isSnoozedOn is false, snoozeText is null.
                        val snoozeText = if (item.status == ReminderStatus.HANDLED) {
                             "SNOOZE CANCELED ON COMPLETION"
                        } else if (item.status == ReminderStatus.SNOOZED && item.snoozedUntilDate != null) {
                             "üí§ SNOOZED UNTIL ${item.snoozedUntilDate}"
                        } else if (item.isSnoozedOn(currentDate)) {
                            "üí§ SNOOZED"
                        } else null
                        
                        // When snoozeText is null, the tinted badge surface is still drawn, but it
                        // holds no text.
                        if (snoozeText != null) {
                            Text(
                                snoozeText,
                                modifier = Modifier.padding(horizontal = 4.dp)
                            )
                        }
                    }
                }
                
                // MUTED Indicator & Title
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The weight lets the title row take the space left over after the fixed-size
                    // controls on the right. Together with maxLines = 1, this keeps a long title
                    // from pushing the buttons off the card.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                        // The badge appears only for a permanent mute. An item muted by status or
                        // for currentDate alone gets a dimmed title but no badge.
                        if (item.isPermanentlyMuted()) {
                             Surface(
                                color = lyraError.copy(alpha = 0.9f),
                                shape = RoundedCornerShape(4.dp),
                                modifier = Modifier.padding(end = 4.dp)
                            ) {
                                Text(
                                    text = "MUTED",
                                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                                )
                            }
                        }
                        
                        Text(
                            text = item.title,
                            color = when {
                                // Handled is tested before muted, so a handled and muted title
                                // uses the handled colour.
                                isHandled -> lyraOnSurfaceMuted
                                isMuted -> lyraTextSecondary
                                else -> lyraTextPrimary
                            },
                            fontWeight = FontWeight.Bold,
                            maxLines = 1
                        )
                    }
                    
                    Row {
                        // The new checked value is ignored: tapping calls onMarkHandled whether
                        // the box is being checked or unchecked, and the caller decides what that
                        // means for an item that is already handled.
                        Checkbox(
                            checked = isHandled,
                            onCheckedChange = { onMarkHandled() },
                            enabled = true, // ALWAYS enabled
                            colors = CheckboxDefaults.colors(
                                checkedColor = lyraAccentGreen,
                                uncheckedColor = lyraPrimaryGold
                            ),
                            modifier = Modifier.size(14.dp)
                        )
                        
                        // Edit Button
                        IconButton(
                            onClick = onEdit,
                            enabled = true, // ALWAYS enabled
                            modifier = Modifier.size(14.dp)
                        ) {
                            // Only the tint shows the handled state; the button stays clickable.
                            Icon(
                                Icons.Default.Edit,
                                contentDescription = "Edit",
                                tint = if (isHandled) lyraPrimaryGold.copy(alpha = 0.5f) else lyraPrimaryGold,
                                modifier = Modifier.size(12.dp)
                            )
                        }
                        
                        // Snooze Button
                        IconButton(
                            onClick = onSnooze,
                            modifier = Modifier.size(14.dp),
                            enabled = true // ALWAYS enabled
                        ) {
                            // The snooze label is dimmed to half alpha for handled items, in the
                            // same way as the edit icon.
                            Text("üí§", color = lyraPrimaryGold.copy(alpha = if (isHandled) 0.5f else 1f), fontSize = 11.sp)
                        }
                        
                        // The mute toggle has neither the handled dimming nor an explicit enabled
                        // flag. Its label flips on the combined isMuted flag, so the same control
                        // is shown whichever mute source applies.
                        IconButton(onClick = onToggleMute, modifier = Modifier.size(14.dp)) {
                            Text(if (isMuted) "üîî" else "üîï", color = lyraPrimaryGold)
                        }
                    }
                }
                
                // Body
                if (item.body.isNotEmpty()) {
                     // The body appears only when it is non-empty and is cut to two lines. Without
                     // it, the date row follows straight after the title row.
                     Text(
                        text = item.body,
                        color = if (isHandled) lyraOnSurfaceMuted else lyraTextSecondary,
                        maxLines = 2
                    )
                }
                
                // Date/Time row
                Row(verticalAlignment = Alignment.CenterVertically) {
                     Icon(Icons.Default.CalendarToday, null, modifier = Modifier.size(12.dp), tint = lyraPrimaryGold)
                     // The leading space in each string separates the value from the icon or the
                     // date before it. The values are shown with their default string form,
                     // without formatting.
                     Text(" ${item.startDate}", color = lyraPrimaryGold)
                     // When startTime is null, only the start date is shown.
                     if (item.startTime != null) {
                         Text(" ${item.startTime}", color = lyraPrimaryGold)
                     }
                }
            }
    }
}
