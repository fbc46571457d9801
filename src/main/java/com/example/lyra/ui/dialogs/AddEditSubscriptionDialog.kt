/*
 * Shows a modal form for adding a new subscription or editing an existing one, and hands the
 * result back through callbacks instead of storing it. Each field is held in its own remembered
 * Compose state, filled once from initialSubscription or from defaults, and the text fields,
 * chips, date presets and switch write straight into that state. Nothing leaves the dialog until
 * the save button checks the title and cost, builds a SubscriptionItem, and calls onSave followed
 * by onDismiss. The delete button appears only for an existing item when onDelete is given, and it
 * calls onDelete with the item's id and then onDismiss.
 */
package com.example.lyra.ui.dialogs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.example.lyra.data.models.BillingCycle
import com.example.lyra.data.models.SubscriptionCategory
import com.example.lyra.data.models.SubscriptionItem
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary

import java.time.LocalDate

/**
 * A null initialSubscription means add mode and a non-null one means edit mode, which sets the
 * heading, the save label and whether delete can appear. The caller owns showing and hiding the
 * dialog: it never removes itself, it only calls onDismiss after save, delete, cancel or a dismiss
 * request, so the caller must react to onDismiss to close it.
 */
@Composable
fun AddEditSubscriptionDialog(
    initialSubscription: SubscriptionItem? = null,
    onDismiss: () -> Unit,
    onSave: (SubscriptionItem) -> Unit,
    onDelete: ((Long) -> Unit)? = null
) {
    // None of these remember calls has a key, so each field reads initialSubscription only when
    // the dialog first enters composition; passing a different item while the dialog stays
    // composed does not reload the fields.
    var title by remember { mutableStateOf(initialSubscription?.title ?: "") }
    var vendor by remember { mutableStateOf(initialSubscription?.vendor ?: "") }
    // In add mode, category and billing cycle start on DIGITAL_SERVICES and MONTHLY; the chip rows
    // below can change them but never clear them.
    var category by remember { mutableStateOf(initialSubscription?.category ?: SubscriptionCategory.DIGITAL_SERVICES) }
    // The cost is shown only when it is above zero, so a stored 9.99 shows as "9.99", while 0.0 or
    // a negative value shows an empty field, which the save step reads back as 0.0.
    var costStr by remember { mutableStateOf(if (initialSubscription != null && initialSubscription.cost > 0) initialSubscription.cost.toString() else "") }
    // No control in this dialog changes currency, so it is passed to the saved item exactly as it
    // was loaded, or as "USD" for a new one.
    var currency by remember { mutableStateOf(initialSubscription?.currency ?: "USD") }
    var billingCycle by remember { mutableStateOf(initialSubscription?.billingCycle ?: BillingCycle.MONTHLY) }
    // The date is kept as text in ISO yyyy-MM-dd form, which is what LocalDate.toString gives; in
    // add mode it starts one month from today, and plusMonths clamps to the last valid day when
    // the target month is shorter.
    var nextBillingDate by remember { mutableStateOf(initialSubscription?.nextBillingDate ?: LocalDate.now().plusMonths(1).toString()) }
    var paymentMethod by remember { mutableStateOf(initialSubscription?.paymentMethod ?: "") }
    // Auto-renew defaults to on for a new subscription, which also decides the border colour and
    // the wording of the renewal card below.
    var autoRenew by remember { mutableStateOf(initialSubscription?.autoRenew ?: true) }
    // Reminder days are held as text so the field can be empty while typing; a missing value in
    // edit mode and any new item both start at "3".
    var reminderDaysStr by remember { mutableStateOf((initialSubscription?.reminderDaysBefore ?: 3).toString()) }
    var cancellationUrl by remember { mutableStateOf(initialSubscription?.cancellationUrlOrInfo ?: "") }
    var notes by remember { mutableStateOf(initialSubscription?.notes ?: "") }

    // Holds the single validation message from the last save attempt, or null when none; only the
    // title, cost and date fields clear it on change.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Derived on every recomposition from the parameter rather than remembered, so it always
    // matches the current initialSubscription.
    val isEditing = initialSubscription != null
    // Remembered so the presets stay based on the day the dialog opened, even if it stays open
    // past midnight.
    val today = remember { LocalDate.now() }
    // The preset list is rebuilt on each recomposition, but because it uses the remembered today,
    // every rebuild gives the same four dates.
    val datePresets = listOf(
        "Tomorrow" to today.plusDays(1),
        "+1 Week" to today.plusWeeks(1),
        "+1 Month" to today.plusMonths(1),
        "+1 Year" to today.plusYears(1)
    )

    // Back presses and taps outside the dialog go to onDismiss, the same path as the cancel
    // button, so unsaved edits are dropped.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, lyraBorder, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = lyraSurface)
        ) {
            // The form is taller than many screens, so the column scrolls; spacedBy adds 10 dp
            // between each child, including the error text when it is shown.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The heading changes with isEditing and is the only cue in the body that tells
                // add mode from edit mode.
                Text(
                    text = if (isEditing) "EDIT // SUBSCRIPTION" else "ADD // SUBSCRIPTION",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = lyraPrimaryGold,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 1.sp
                    )
                )

                // Shown directly under the heading so a failed save is visible without scrolling
                // to the buttons.
                if (errorMessage != null) {
                    Text(text = errorMessage!!, color = lyraAlertRed, style = MaterialTheme.typography.bodySmall)
                }

                // Editing the title clears any error message, since the title check is the first
                // thing the save step tests.
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it; errorMessage = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Title *") },
                    placeholder = { Text("e.g. Music Streaming") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // Vendor is optional; a blank or all-space value is saved as null rather than an
                // empty string.
                OutlinedTextField(
                    value = vendor,
                    onValueChange = { vendor = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Vendor") },
                    placeholder = { Text("e.g. Provider name") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // The payment method field gets weight 1.2 against the cost field's 1, so it takes
                // about 55 percent of the row width.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Any text is accepted here; the value is parsed only when saving, and
                    // clearing the error on each change lets a corrected entry remove the cost
                    // message.
                    OutlinedTextField(
                        value = costStr,
                        onValueChange = { costStr = it; errorMessage = null },
                        modifier = Modifier.weight(1f),
                        label = { Text("Cost") },
                        placeholder = { Text("0.00") },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        )
                    )
                    OutlinedTextField(
                        value = paymentMethod,
                        onValueChange = { paymentMethod = it },
                        modifier = Modifier.weight(1.2f),
                        label = { Text("Payment Method") },
                        placeholder = { Text("e.g. Credit Card") },
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = lyraTextPrimary,
                            unfocusedTextColor = lyraTextPrimary,
                            focusedBorderColor = lyraPrimaryGold,
                            unfocusedBorderColor = lyraBorder
                        )
                    )
                }

                // Billing Cycle Selector
                Text("BILLING FREQUENCY", style = MaterialTheme.typography.labelSmall.copy(color = lyraTextSecondary, fontWeight = FontWeight.Bold))
                // FlowRow wraps the chips onto more lines when they do not fit the dialog width.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // One chip is made per BillingCycle entry, in declared order; tapping a chip
                    // selects it and tapping the selected one again leaves it selected, so exactly
                    // one cycle is always chosen.
                    BillingCycle.entries.forEach { cycle ->
                        FilterChip(
                            selected = billingCycle == cycle,
                            onClick = { billingCycle = cycle },
                            label = { Text(cycle.displayName(), fontSize = 11.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color.Transparent,
                                labelColor = lyraTextSecondary,
                                selectedContainerColor = lyraSecondaryCyan.copy(alpha = 0.25f),
                                selectedLabelColor = lyraSecondaryCyan
                            )
                        )
                    }
                }

                // Category Selector
                Text("CATEGORY", style = MaterialTheme.typography.labelSmall.copy(color = lyraTextSecondary, fontWeight = FontWeight.Bold))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Category chips work the same way as the billing chips, one per
                    // SubscriptionCategory entry in declared order, with gold instead of cyan
                    // marking the selection.
                    SubscriptionCategory.entries.forEach { cat ->
                        FilterChip(
                            selected = category == cat,
                            onClick = { category = cat },
                            label = { Text(cat.displayName(), fontSize = 10.sp) },
                            colors = FilterChipDefaults.filterChipColors(
                                containerColor = Color.Transparent,
                                labelColor = lyraTextSecondary,
                                selectedContainerColor = lyraPrimaryGold.copy(alpha = 0.3f),
                                selectedLabelColor = lyraPrimaryGold
                            )
                        )
                    }
                }

                // The date is free text, and the save step only trims it, so a value that is not a
                // valid date reaches onSave unchanged.
                OutlinedTextField(
                    value = nextBillingDate,
                    onValueChange = { nextBillingDate = it; errorMessage = null },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Next Billing Date (YYYY-MM-DD)") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )
                // Quick presets for the next billing date
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Each preset overwrites the date field with its ISO text; with the remembered
                    // today, "+1 Week" always writes the date seven days after the dialog opened.
                    datePresets.forEach { (label, date) ->
                        androidx.compose.material3.Card(
                            modifier = Modifier.clickable { nextBillingDate = date.toString() },
                            shape = RoundedCornerShape(4.dp),
                            colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = lyraBorder.copy(alpha = 0.4f))
                        ) {
                            Text(
                                text = label,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                color = lyraSecondaryCyan,
                                fontSize = 10.sp
                            )
                        }
                    }
                }

                // Payment & renewal mode (auto-pay vs manual)
                androidx.compose.material3.Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, if (autoRenew) lyraSecondaryCyan.copy(alpha = 0.5f) else lyraBorder, RoundedCornerShape(8.dp)),
                    shape = RoundedCornerShape(8.dp),
                    colors = androidx.compose.material3.CardDefaults.cardColors(containerColor = lyraSurface)
                ) {
                    // Groups the switch and its explanation so the whole card's border can follow
                    // the auto-renew state.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "PAYMENT & RENEWAL MODE",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = lyraTextSecondary,
                                fontWeight = FontWeight.Bold,
                                letterSpacing = 1.sp
                            )
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // Weight 1 lets the switch and its label take the full row width, so
                            // long explanation text wraps instead of pushing past the card edge.
                            Row(
                                modifier = Modifier.weight(1f),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The switch only flips the local flag; the label, explanation,
                                // border and colours around it all read that flag and redraw on
                                // the same recomposition.
                                Switch(
                                    checked = autoRenew,
                                    onCheckedChange = { autoRenew = it },
                                    colors = SwitchDefaults.colors(
                                        checkedThumbColor = lyraSecondaryCyan,
                                        checkedTrackColor = lyraSecondaryCyan.copy(alpha = 0.4f),
                                        uncheckedThumbColor = lyraTextSecondary,
                                        uncheckedTrackColor = lyraBorder
                                    )
                                )
                                Spacer(Modifier.width(10.dp))
                                Column {
                                    Text(
                                        text = if (autoRenew) "⚡ Auto-Pay (Auto-Debited)" else "📝 Manual Payment Required",
                                        color = if (autoRenew) lyraSecondaryCyan else lyraPrimaryGold,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // These two explanations describe behaviour handled outside
                                    // this dialog; here the flag is only stored on the saved item.
                                    Text(
                                        text = if (autoRenew) "Auto-advances billing cycle when debited. Suppresses overdue alarms." else "Alerts operator when payment is due and past due until manually confirmed.",
                                        color = lyraTextSecondary,
                                        fontSize = 10.sp,
                                        lineHeight = 13.sp
                                    )
                                }
                            }
                        }
                    }
                }

                // Any text is accepted; the save step falls back to 3 when it is not a whole
                // number, so "", "abc" and " 5" with a leading space all become 3, while "-2" is
                // kept as -2.
                OutlinedTextField(
                    value = reminderDaysStr,
                    onValueChange = { reminderDaysStr = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Reminder Days Before") },
                    placeholder = { Text("3") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // Optional; a blank value is saved as null.
                OutlinedTextField(
                    value = cancellationUrl,
                    onValueChange = { cancellationUrl = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Cancellation URL / Info") },
                    placeholder = { Text("Optional") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    )
                )

                // Notes are trimmed on save but, unlike the other optional fields, stay an empty
                // string instead of becoming null.
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Notes") },
                    placeholder = { Text("Optional notes") },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = lyraTextPrimary,
                        unfocusedTextColor = lyraTextPrimary,
                        focusedBorderColor = lyraPrimaryGold,
                        unfocusedBorderColor = lyraBorder
                    ),
                    minLines = 2
                )

                // Adds 8 dp on top of the column's 10 dp spacing to set the buttons apart from the
                // last field.
                Spacer(Modifier.height(8.dp))

                // SpaceBetween puts the delete slot at the left edge and the cancel and save pair
                // at the right.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // isEditing ensures initialSubscription is non-null when the button is
                    // pressed. Delete runs onDelete with the id first and then onDismiss, with no
                    // confirmation step in between.
                    if (isEditing && onDelete != null) {
                        OutlinedButton(
                            onClick = {
                                onDelete(initialSubscription!!.id)
                                onDismiss()
                            },
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = lyraAlertRed),
                            border = androidx.compose.foundation.BorderStroke(1.dp, lyraAlertRed)
                        ) {
                            Text("DELETE", fontSize = 11.sp)
                        }
                    } else {
                        // A 1 dp spacer stands in for the delete button so SpaceBetween still has
                        // two children and keeps the cancel and save pair at the right; with only
                        // one child it would sit at the left.
                        Spacer(Modifier.width(1.dp))
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Cancel calls onDismiss only, so any typed changes are dropped without
                        // calling onSave.
                        OutlinedButton(
                            onClick = onDismiss,
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = lyraTextSecondary),
                            border = androidx.compose.foundation.BorderStroke(1.dp, lyraBorder)
                        ) {
                            Text("CANCEL", fontSize = 11.sp)
                        }

                        // Save checks the fields in order and stops at the first failure, leaving
                        // the dialog open with a message. A blank title stops first, then cost
                        // text that is not blank and does not parse as a number. Reminder days
                        // never fail. In edit mode the item comes from initialSubscription.copy,
                        // so fields not named there, such as id, are not taken from the form; in
                        // add mode a new item is built with isActive set to true. Optional text
                        // fields become null when blank, and onSave runs before onDismiss.
                        Button(
                            onClick = {
                                if (title.isBlank()) {
                                    errorMessage = "Subscription title is required."
                                    // Returning from the click lambda leaves every field as typed,
                                    // so the user can correct the title and press save again.
                                    return@Button
                                }
                                val parsedCost = if (costStr.isBlank()) 0.0 else costStr.trim().toDoubleOrNull() ?: run {
                                    errorMessage = "Cost must be a number, e.g. 9.99."
                                    return@Button
                                }
                                val parsedReminderDays = reminderDaysStr.toIntOrNull() ?: 3
                                
                                val item = initialSubscription?.copy(
                                    title = title.trim(),
                                    vendor = vendor.trim().takeIf { it.isNotBlank() },
                                    category = category,
                                    cost = parsedCost,
                                    currency = currency,
                                    billingCycle = billingCycle,
                                    nextBillingDate = nextBillingDate.trim(),
                                    paymentMethod = paymentMethod.trim().takeIf { it.isNotBlank() },
                                    autoRenew = autoRenew,
                                    reminderDaysBefore = parsedReminderDays,
                                    cancellationUrlOrInfo = cancellationUrl.trim().takeIf { it.isNotBlank() },
                                    notes = notes.trim()
                                ) ?: SubscriptionItem(
                                    title = title.trim(),
                                    vendor = vendor.trim().takeIf { it.isNotBlank() },
                                    category = category,
                                    cost = parsedCost,
                                    currency = currency,
                                    billingCycle = billingCycle,
                                    nextBillingDate = nextBillingDate.trim(),
                                    paymentMethod = paymentMethod.trim().takeIf { it.isNotBlank() },
                                    autoRenew = autoRenew,
                                    reminderDaysBefore = parsedReminderDays,
                                    cancellationUrlOrInfo = cancellationUrl.trim().takeIf { it.isNotBlank() },
                                    notes = notes.trim(),
                                    isActive = true
                                )
                                onSave(item)
                                onDismiss()
                            },
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = lyraPrimaryGold)
                        ) {
                            // Black text is set by hand so the label stays readable on the gold
                            // button background.
                            Text(
                                text = if (isEditing) "SAVE CHANGES" else "ADD SUBSCRIPTION",
                                color = Color.Black,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Black
                            )
                        }
                    }
                }
            }
        }
    }
}
