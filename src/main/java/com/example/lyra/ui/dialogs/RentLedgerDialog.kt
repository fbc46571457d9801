/*
 * Shows a modal dialog that lists recorded rent payments, summarizes them and lets the user add or
 * delete entries. The caller owns the data: the dialog only reads rentPayments, sorts it newest
 * first, and reports changes through onSavePayment and onDeletePayment, so added or removed rows
 * show up only after the caller passes an updated list back in. Remembered local state drives a
 * collapsible entry form whose text fields are checked when Save is pressed and then turned into a
 * RentPayment. A small summary card counts all entries and those whose stored year and month match
 * today's, and each entry is drawn as a card with week and status badges and its own delete
 * button.
 */
package com.example.lyra.ui.dialogs

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.lyra.data.models.RentPayment
import com.example.lyra.theme.LyraAlertRed
import com.example.lyra.theme.LyraBorder
import com.example.lyra.theme.LyraPrimaryGold
import com.example.lyra.theme.LyraSurface
import com.example.lyra.theme.LyraSurfaceVariant
import com.example.lyra.theme.LyraTertiaryGreen
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import java.time.LocalDate

/**
 * Renders the ledger dialog for the given payments; it holds no copy of the data, so saving or
 * deleting only calls the callbacks. onDeletePayment receives the id of the clicked row, and
 * onSavePayment receives a newly built RentPayment. onDismiss is used both for the dialog's
 * dismiss request and for the close button at the bottom.
 */
@Composable
fun RentLedgerDialog(
    rentPayments: List<RentPayment>,
    onDismiss: () -> Unit,
    onSavePayment: (RentPayment) -> Unit,
    onDeletePayment: (Long) -> Unit
) {
    // Switches between the collapsed add button and the expanded entry form; it starts collapsed
    // and goes back to false after a successful save or a cancel.
    var isAddingRecord by remember { mutableStateOf(false) }

    // Edit form state
    var dateStr by remember { mutableStateOf(LocalDate.now().toString()) }
    // Kept as text rather than a number so the user can type freely; it becomes an Int only inside
    // the Save handler, where anything outside 1..5 is rejected.
    var weekNumStr by remember { mutableStateOf("1") } // default 1-5
    // The form has no field that edits this value, so every record saved from this dialog carries
    // whatever it holds, which is PAID from the start.
    var status by remember { mutableStateOf("PAID") }  // default PAID
    // The form fields are not reset after a save or a cancel, so reopening the form shows the
    // values last typed, including an edited note.
    var notes by remember { mutableStateOf("Paid on Thursday") }
    // Null means no error is shown; Save sets it when validation fails and a successful save or
    // Cancel clears it.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Sort descending by date
    val sortedPayments = remember(rentPayments) {
        // paymentDate is a String in ISO form, so descending string order matches newest first;
        // for example "2024-03-07" sorts above "2023-12-31" because the comparison is decided at
        // the first differing character. The result is recomputed only when the rentPayments
        // argument changes.
        rentPayments.sortedByDescending { it.paymentDate }
    }

    // Read from the device clock on every recomposition, so the THIS MONTH figure follows the
    // current date rather than the date the dialog was opened.
    val currentMonth = LocalDate.now().monthValue
    val currentYear = LocalDate.now().year

    // Total stats
    val paymentsThisMonthCount = sortedPayments.count {
        // Matches on the year and month stored in each record, not on paymentDate itself; with
        // today at 2024-05-10, a record holding year 2024 and month 5 counts, while one with 2023
        // and month 5 does not.
        it.year == currentYear && it.month == currentMonth
    }

    // Dialog calls onDismissRequest for a back press or a tap outside the card, so both close the
    // ledger the same way the CLOSE LEDGER button does.
    Dialog(onDismissRequest = onDismiss) {
        // The border and the card use the same 12.dp rounded shape, so the outline follows the
        // card's corners.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, LyraBorder, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = LyraSurface)
        ) {
            // A plain scrolling Column composes every payment card at once, and the whole dialog
            // body, form and list included, scrolls together; spacedBy puts 14.dp between each
            // child.
            Column(
                modifier = Modifier
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only a title and a subtitle sit in this column, so SpaceBetween on the
                    // header row has no second item to push apart.
                    Column {
                        // Main title of the dialog, drawn in the gold accent with heavy weight and
                        // spaced letters.
                        Text(
                            "RENT INTERFERENCE LEDGER",
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = LyraPrimaryGold,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 1.sp
                            )
                        )
                        // Monospace subtitle under the title.
                        Text(
                            "HISTORICAL RUNNING INTERFERENCE LOG",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = LyraTextSecondary,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                }

                // Small Dashboard of rent status
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = LyraSurfaceVariant)
                ) {
                    // SpaceAround spreads the two counters and the thin divider box between them
                    // evenly across the summary card.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Counter for every entry in the list, whatever its date.
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Small caption above the total count.
                            Text(
                                "TOTAL LOGGED",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = LyraTextSecondary,
                                    fontSize = 10.sp
                                )
                            )
                            // Shows sortedPayments.size, which equals the size of rentPayments
                            // because sorting drops nothing.
                            Text(
                                "${sortedPayments.size}",
                                style = MaterialTheme.typography.titleLarge.copy(
                                    color = LyraPrimaryGold,
                                    fontWeight = FontWeight.Black
                                )
                            )
                        }

                        // Divider
                        Box(
                            modifier = Modifier
                                .width(1.dp)
                                .height(32.dp)
                                .background(LyraBorder)
                        )

                        // Counter for entries whose stored year and month match the current date.
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // Small caption above the monthly count.
                            Text(
                                "THIS MONTH",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = LyraTextSecondary,
                                    fontSize = 10.sp
                                )
                            )
                            // Drawn in green to set it apart from the gold total.
                            Text(
                                "$paymentsThisMonthCount",
                                style = MaterialTheme.typography.titleLarge.copy(
                                    color = LyraTertiaryGreen,
                                    fontWeight = FontWeight.Black
                                )
                            )
                        }
                    }
                }

                // Logging new record form box
                if (!isAddingRecord) {
                    // Pressing this only expands the form; nothing is saved until SAVE RECORD
                    // succeeds.
                    Button(
                        onClick = { isAddingRecord = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = LyraPrimaryGold.copy(alpha = 0.15f),
                            contentColor = LyraPrimaryGold
                        )
                    ) {
                        // Label of the button that opens the entry form.
                        Text("+ LOG HISTORICAL RENT PAYMENT", fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    }
                } else {
                    // Expanded entry form, drawn with a translucent gold border to stand out from
                    // the ledger cards below it.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(1.dp, LyraPrimaryGold.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(containerColor = LyraSurfaceVariant.copy(alpha = 0.7f))
                    ) {
                        // Stacks the form's title, the optional error, the input fields and the
                        // action buttons with 10.dp between them.
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Heading for the entry form.
                            Text(
                                "LOG HISTORICAL PAYMENT",
                                style = MaterialTheme.typography.labelMedium.copy(
                                    color = LyraPrimaryGold,
                                    fontWeight = FontWeight.Bold
                                )
                            )

                            // The error line appears only after a failed Save and disappears when
                            // Save succeeds or Cancel is pressed; typing in a field does not clear
                            // it.
                            if (errorMessage != null) {
                                // errorMessage is a delegated state property, so Kotlin cannot
                                // smart-cast it after the null check and the non-null assertion is
                                // needed here.
                                Text(
                                    errorMessage!!,
                                    color = LyraAlertRed,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }

                            // Row containing Date and Week number
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Free text input; its value is checked only when Save is pressed,
                                // so any text is accepted while typing. The 1.4 to 0.8 weights
                                // give this field about 64 percent of the row and the week field
                                // about 36 percent.
                                OutlinedTextField(
                                    value = dateStr,
                                    onValueChange = { dateStr = it },
                                    modifier = Modifier.weight(1.4f),
                                    label = { Text("PAYMENT DATE (YYYY-MM-DD)") },
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedTextColor = LyraTextPrimary,
                                        unfocusedTextColor = LyraTextPrimary,
                                        focusedBorderColor = LyraPrimaryGold,
                                        unfocusedBorderColor = LyraBorder
                                    )
                                )
                                // Accepts any characters; Save trims the text and turns it into an
                                // Int, so " 3 " passes while "3a" or "6" is rejected.
                                OutlinedTextField(
                                    value = weekNumStr,
                                    onValueChange = { weekNumStr = it },
                                    modifier = Modifier.weight(0.8f),
                                    label = { Text("WEEK (1-5)") },
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedTextColor = LyraTextPrimary,
                                        unfocusedTextColor = LyraTextPrimary,
                                        focusedBorderColor = LyraPrimaryGold,
                                        unfocusedBorderColor = LyraBorder
                                    )
                                )
                            }

                            // Notes field
                            OutlinedTextField(
                                value = notes,
                                onValueChange = { notes = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("PAYMENT NOTES") },
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedTextColor = LyraTextPrimary,
                                    unfocusedTextColor = LyraTextPrimary,
                                    focusedBorderColor = LyraPrimaryGold,
                                    unfocusedBorderColor = LyraBorder
                                )
                            )

                            // Arrangement.End pushes CANCEL and SAVE RECORD to the right edge of
                            // the form.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Collapses the form and clears the error but leaves the typed
                                // values in place for the next time it opens.
                                OutlinedButton(
                                    onClick = {
                                        isAddingRecord = false
                                        errorMessage = null
                                    },
                                    colors = ButtonDefaults.outlinedButtonColors(contentColor = LyraTextSecondary)
                                ) {
                                    // Label of the button that discards the form without saving.
                                    Text("CANCEL", fontWeight = FontWeight.Bold)
                                }
                                // Keeps an 8.dp gap between the cancel and save buttons.
                                Spacer(modifier = Modifier.width(8.dp))
                                // Checks the date first, then the week, and only calls
                                // onSavePayment when both pass, so at most one error message shows
                                // and a bad date hides a bad week. A record is built with year and
                                // month taken from the parsed date, so the monthly counter and the
                                // displayed date always agree for entries saved here.
                                Button(
                                    onClick = {
                                        val parsedDate = try {
                                            // LocalDate.parse uses the strict ISO pattern, so
                                            // "2024-05-09" parses while "2024-5-9" or "09/05/2024"
                                            // throws and falls into the catch below.
                                            LocalDate.parse(dateStr.trim())
                                        } catch (e: Exception) {
                                            // Any parse failure, whether wrong layout or an
                                            // impossible day like 2024-02-30, ends in this one
                                            // message.
                                            errorMessage = "Invalid date format. Use YYYY-MM-DD"
                                            // Returns from the click lambda only, which leaves the
                                            // form open with the typed values so the user can
                                            // correct them.
                                            return@Button
                                        }
                                        val parsedWeek = weekNumStr.trim().toIntOrNull()
                                        if (parsedWeek == null || parsedWeek !in 1..5) {
                                            // A null result covers non-numeric text and an empty
                                            // field; numbers such as 0 or 6 fail the 1..5 range
                                            // check.
                                            errorMessage = "Week number must be between 1 and 5"
                                            // Leaves the form open and skips the save; the date
                                            // was already valid at this point.
                                            return@Button
                                        }

                                        onSavePayment(
                                            RentPayment(
                                                year = parsedDate.year,
                                                month = parsedDate.monthValue,
                                                paymentDate = parsedDate.toString(),
                                                weekNumber = parsedWeek,
                                                status = status,
                                                notes = notes.trim()
                                            )
                                        )
                                        isAddingRecord = false
                                        errorMessage = null
                                    },
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = LyraPrimaryGold,
                                        contentColor = Color.Black
                                    )
                                ) {
                                    // Label of the button that runs validation and saves.
                                    Text("SAVE RECORD", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }

                // Separates the summary and the form from the list of recorded entries.
                HorizontalDivider(color = LyraBorder)

                // Ledger Historical label
                Text(
                    "RECORDED PAYMENTS HISTORY",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = LyraTextSecondary,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 1.sp
                    )
                )

                // An empty list shows a single centered message instead of cards.
                if (sortedPayments.isEmpty()) {
                    // The vertical padding gives the empty message some height so the section does
                    // not collapse.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 24.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Shown only when there are no entries to list.
                        Text(
                            "NO HISTORICAL PAYMENTS RECORDED",
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = LyraTextSecondary,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                    }
                } else {
                    // Draws one card per entry in the sorted order, so the newest payment date is
                    // at the top.
                    sortedPayments.forEach { payment ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .border(0.5f.dp, LyraBorder, RoundedCornerShape(8.dp)),
                            shape = RoundedCornerShape(8.dp),
                            colors = CardDefaults.cardColors(containerColor = LyraSurfaceVariant)
                        ) {
                            // The details column on the left takes all the leftover width through
                            // its weight, which keeps the delete button at its natural size on the
                            // right.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Holds the date and badges line plus the optional notes beneath
                                // it.
                                Column(modifier = Modifier.weight(1f)) {
                                    // Lays out the date and the two badges side by side with 8.dp
                                    // between them.
                                    Row(
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Shows the stored date string as it is; for entries saved
                                        // from this dialog that is the ISO form produced by
                                        // LocalDate.toString.
                                        Text(
                                            payment.paymentDate,
                                            style = MaterialTheme.typography.bodyMedium.copy(
                                                color = LyraTextPrimary,
                                                fontWeight = FontWeight.Bold,
                                                fontFamily = FontFamily.Monospace
                                            )
                                        )

                                        // Week Badge
                                        Box(
                                            modifier = Modifier
                                                .background(LyraPrimaryGold.copy(alpha = 0.2f), RoundedCornerShape(4.dp))
                                                .padding(horizontal = 6.dp, vertical = 2.dp)
                                        ) {
                                            // Week badge text, built from the stored weekNumber.
                                            Text(
                                                "WEEK ${payment.weekNumber}",
                                                style = MaterialTheme.typography.labelSmall.copy(
                                                    color = LyraPrimaryGold,
                                                    fontSize = 9.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            )
                                        }

                                        // Status Badge
                                        Box(
                                            modifier = Modifier
                                                .background(
                                                    (if (payment.status == "PAID") LyraTertiaryGreen else LyraTextSecondary).copy(alpha = 0.2f),
                                                    RoundedCornerShape(4.dp)
                                                )
                                                .padding(horizontal = 6.dp, vertical = 2.dp)
                                        ) {
                                            // Shows the status text as stored; only the exact
                                            // string PAID gets green styling, and any other value
                                            // is drawn in the secondary grey.
                                            Text(
                                                payment.status,
                                                style = MaterialTheme.typography.labelSmall.copy(
                                                    color = if (payment.status == "PAID") LyraTertiaryGreen else LyraTextSecondary,
                                                    fontSize = 9.sp,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            )
                                        }
                                    }

                                    // Blank notes, including ones made only of spaces, add no
                                    // spacer and no text, so those cards stay one line tall.
                                    if (payment.notes.isNotBlank()) {
                                        // Small gap between the badge line and the notes.
                                        Spacer(modifier = Modifier.height(4.dp))
                                        // Notes text in smaller grey type under the badges.
                                        Text(
                                            payment.notes,
                                            style = MaterialTheme.typography.bodySmall.copy(
                                                color = LyraTextSecondary,
                                                fontSize = 11.sp
                                            )
                                        )
                                    }
                                }

                                // Delete action
                                OutlinedButton(
                                    onClick = { onDeletePayment(payment.id) },
                                    modifier = Modifier.padding(start = 8.dp),
                                    colors = ButtonDefaults.outlinedButtonColors(contentColor = LyraAlertRed),
                                    border = BorderStroke(1.dp, LyraAlertRed.copy(alpha = 0.5f))
                                ) {
                                    // The click calls onDeletePayment with this row's id right
                                    // away, with no confirmation step in this dialog.
                                    Text("DELETE", style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold))
                                }
                            }
                        }
                    }
                }

                // Extra space before the close button on top of the column's regular spacing.
                Spacer(modifier = Modifier.height(8.dp))

                // Bottom dismiss button
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Calls the same onDismiss passed to Dialog, so closing here matches a back
                    // press or outside tap.
                    Button(
                        onClick = onDismiss,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = LyraSurfaceVariant,
                            contentColor = LyraTextPrimary
                        )
                    ) {
                        // Label of the button that closes the ledger.
                        Text("CLOSE LEDGER", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
