/*
 * Everything shown is read from one PerigeeSnapshot, with a loading text until one arrives. Local
 * state holds the chosen HorizonFilter and which dialog is open. The filter picks the birthday and
 * event lists, and the ADD buttons and cards set the state that opens the matching dialog. All
 * writes go out through the callbacks, and each dialog's close lambda clears both its add and edit
 * state, so only a new snapshot changes what is listed. The rent, laundry and medicine panels
 * always render; the personal attention panel renders only when it has names.
 */
package com.example.lyra.ui.perigee

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.example.lyra.data.models.MultiDayEvent
import com.example.lyra.data.models.Person
import com.example.lyra.data.models.RelationshipClass
import com.example.lyra.data.models.RentPayment
import com.example.lyra.data.models.SignificantDate
import com.example.lyra.perigee.BirthdayCalculator
import com.example.lyra.perigee.BirthdayOccurrence
import com.example.lyra.perigee.PerigeeSnapshot
import com.example.lyra.theme.LyraAlertRed
import com.example.lyra.theme.LyraBorder
import com.example.lyra.theme.LyraPrimaryGold
import com.example.lyra.theme.LyraSecondaryCyan
import com.example.lyra.theme.LyraSurface
import com.example.lyra.theme.LyraTertiaryGreen
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import com.example.lyra.ui.dialogs.AddEditEventDialog
import com.example.lyra.ui.dialogs.AddEditPersonDialog
import com.example.lyra.ui.dialogs.RentLedgerDialog

/**
 * The personal horizon: rent, laundry and medicine, then birthdays and events within the chosen
 * HorizonFilter. People and events are edited (and deleted) through their dialogs, opened by
 * tapping a card.
 */
@Composable
fun PerigeeScreen(
    snapshot: PerigeeSnapshot?,
    onRecordRentPayment: () -> Unit,
    onAddPerson: (Person, SignificantDate) -> Unit,
    onDeletePerson: (Long) -> Unit,
    onAddEvent: (MultiDayEvent) -> Unit,
    onDeleteEvent: (Long) -> Unit,
    onAddRentPayment: (RentPayment) -> Unit,
    onDeleteRentPayment: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // The early return comes before the remember calls, so the filter and dialog state exist only
    // while a snapshot is present. If snapshot turns null again they are dropped, and the filter
    // starts over at NEXT_30_DAYS.
    if (snapshot == null) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("LOADING PERIGEE…", color = LyraTextSecondary, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
        }
        return
    }
    var horizon by remember { mutableStateOf(HorizonFilter.NEXT_30_DAYS) }
    var showLedger by remember { mutableStateOf(false) }
    var addingPerson by remember { mutableStateOf(false) }
    // This holds the tapped occurrence rather than just the person, so the dialog receives both
    // the person and the date it was computed from.
    var editingPerson by remember { mutableStateOf<BirthdayOccurrence?>(null) }
    var addingEvent by remember { mutableStateOf(false) }
    var editingEvent by remember { mutableStateOf<MultiDayEvent?>(null) }

    val births = snapshot.birthdayHorizons
    // The first three branches use lists the snapshot already built, in their own order.
    // ALL_PEOPLE computes every person's next occurrence from referenceDate here and sorts soonest
    // first by daysAway.
    val birthdays = when (horizon) {
        HorizonFilter.TODAY -> births.today
        HorizonFilter.THIS_WEEK -> births.thisWeek
        HorizonFilter.NEXT_30_DAYS -> births.next30Days
        HorizonFilter.ALL_PEOPLE -> snapshot.allPeople
            .map { (person, date) -> BirthdayCalculator.computeNextOccurrence(person, date, snapshot.referenceDate) }
            .sortedBy { it.daysAway }
    }
    // The event horizons are disjoint (ongoing, starting in 1-7 days, in 8-30 days), so the wider
    // filters add them up; ALL_PEOPLE lists every stored event.
    val eh = snapshot.eventHorizons
    // Only ALL_PEOPLE yields null, which skips the map and lets the elvis build plain rows; every
    // other branch gives a list, so map runs and the fallback does not. Each row pairs the event
    // with its display line.
    val events = when (horizon) {
        HorizonFilter.TODAY -> eh.activeToday
        HorizonFilter.THIS_WEEK -> eh.activeToday + eh.thisWeek
        HorizonFilter.NEXT_30_DAYS -> eh.activeToday + eh.thisWeek + eh.next30Days
        HorizonFilter.ALL_PEOPLE -> null
    }?.map { it.event to it.formattedStatus }
        ?: snapshot.allEvents.map { it to "${it.title}: ${it.startDate} – ${it.endDate}" }

    // Saving or deleting a payment goes straight to the rent callbacks without touching
    // showLedger; only onDismiss sets it false here.
    if (showLedger) {
        RentLedgerDialog(
            rentPayments = snapshot.allRentPayments,
            onDismiss = { showLedger = false },
            onSavePayment = onAddRentPayment,
            onDeletePayment = onDeleteRentPayment
        )
    }
    if (addingPerson || editingPerson != null) {
        // This resets both flags, so one close serves add, edit, save and delete.
        val close = { addingPerson = false; editingPerson = null }
        // A null editingPerson opens an empty form. onDelete is null in that case, so a person who
        // is only being added gets no delete callback.
        AddEditPersonDialog(
            initialPerson = editingPerson?.person,
            initialDate = editingPerson?.date,
            onDismiss = close,
            onSave = { person, date -> onAddPerson(person, date); close() },
            onDelete = if (editingPerson != null) { { id: Long -> onDeletePerson(id); close() } } else null
        )
    }
    // This follows the person dialog's pattern: save and delete both close it, and onAddEvent
    // serves new and edited events alike.
    if (addingEvent || editingEvent != null) {
        val close = { addingEvent = false; editingEvent = null }
        AddEditEventDialog(
            initialEvent = editingEvent,
            onDismiss = close,
            onSave = { onAddEvent(it); close() },
            onDelete = if (editingEvent != null) { { id: Long -> onDeleteEvent(id); close() } } else null
        )
    }

    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "PERIGEE",
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Black, color = LyraPrimaryGold, letterSpacing = 1.sp)
            )
            // The heading shows referenceDate, the same date the ALL_PEOPLE list counts days from.
            Text("Personal horizon as of ${snapshot.referenceDate}", color = LyraTextSecondary, fontSize = 11.sp)
        }

        item {
            val rent = snapshot.rentState
            PerigeePanel("RENT", if (rent.isPaymentDue) LyraAlertRed else LyraTertiaryGreen) {
                Text(rent.summaryDisplay, color = LyraTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(rent.articulatedLogic, color = LyraTextSecondary, fontSize = 11.sp)
                // Optional parts are appended in a fixed order, and only when set. With two of
                // four Thursdays recorded, index 2 and a payment due, the line ends "… • 2/4
                // recorded this month • Thursday #2 • DUE". A null thisThursdayIndex adds nothing.
                Text(
                    text = "Next Thursday ${rent.getNextThursdayFormatted()} (${rent.getDaysUntilNextThursday()}d) • " +
                        "${rent.paymentsRecordedThisMonth}/${rent.currentMonthThursdaysTotal} recorded this month" +
                        (rent.thisThursdayIndex?.let { " • Thursday #$it" } ?: "") +
                        (if (rent.isPaymentDue) " • DUE" else "") +
                        (if (rent.isPaidToday) " • PAID TODAY" else "") +
                        (if (rent.isFifthDisregarded) " • 5TH THURSDAY DISREGARDED" else ""),
                    color = LyraTextSecondary, fontSize = 11.sp
                )
                Row {
                    // This records a payment through the caller without opening the ledger; the
                    // ledger count changes when a new snapshot lists the payment.
                    TextButton(onClick = onRecordRentPayment) { Text("RECORD THIS WEEK'S RENT", color = LyraPrimaryGold, fontSize = 11.sp) }
                    TextButton(onClick = { showLedger = true }) {
                        Text("RENT LEDGER (${snapshot.allRentPayments.size})", color = LyraSecondaryCyan, fontSize = 11.sp)
                    }
                }
            }
        }

        item {
            val laundry = snapshot.laundryState
            // The accent is gold only on a laundry Sunday and the plain border colour otherwise.
            PerigeePanel("LAUNDRY", if (laundry.isLaundrySunday) LyraPrimaryGold else LyraBorder) {
                Text(laundry.summaryDisplay, color = LyraTextPrimary, fontSize = 13.sp)
                Text("Next laundry Sunday ${laundry.nextLaundrySunday} (${laundry.daysUntilNextLaundry}d)", color = LyraTextSecondary, fontSize = 11.sp)
            }
        }

        item {
            val medicine = snapshot.medicineState
            PerigeePanel("MEDICINE", if (medicine.isApproachingOrDue) LyraAlertRed else LyraBorder) {
                Text(medicine.summaryDisplay, color = LyraTextPrimary, fontSize = 13.sp)
                // withNano(0) drops the fractional seconds from the current time before it prints.
                Text("Scheduled ${medicine.scheduledTime} • now ${medicine.currentTime.withNano(0)}", color = LyraTextSecondary, fontSize = 11.sp)
            }
        }

        // The item is added only when the list has names, so no empty panel takes up space.
        if (snapshot.personalSpecialAttention.isNotEmpty()) {
            item {
                PerigeePanel("PERSONAL ATTENTION", LyraSecondaryCyan) {
                    snapshot.personalSpecialAttention.forEach { Text("• ${it.name}", color = LyraTextPrimary, fontSize = 12.sp) }
                }
            }
        }

        item {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Labels swap underscores for spaces, so NEXT_30_DAYS reads NEXT 30 DAYS; picking
                // one recomposes with new birthday and event lists.
                items(HorizonFilter.values().toList()) { f ->
                    FilterChip(
                        selected = horizon == f,
                        onClick = { horizon = f },
                        label = { Text(f.name.replace('_', ' '), fontSize = 11.sp) },
                        colors = FilterChipDefaults.filterChipColors(selectedContainerColor = LyraPrimaryGold, selectedLabelColor = Color.Black)
                    )
                }
            }
        }

        item {
            // The count follows the chosen filter.
            SectionHeader("BIRTHDAYS (${birthdays.size})", "ADD PERSON") { addingPerson = true }
            // The Next line comes from nextBirthdaysExcludingToday whatever the filter, joined
            // with the default ", " separator.
            if (births.nextBirthdaysExcludingToday.isNotEmpty()) {
                Text("Next: " + births.nextBirthdaysExcludingToday.joinToString { it.formatWithAge() }, color = LyraTextSecondary, fontSize = 11.sp)
            }
        }
        // The when over RelationshipClass is an expression and must cover every value, so a new
        // class needs a colour here before this compiles.
        items(birthdays) { occurrence ->
            val tagColor = when (occurrence.person.relationshipClass) {
                RelationshipClass.FAMILY -> LyraPrimaryGold
                RelationshipClass.FRIEND -> LyraSecondaryCyan
                RelationshipClass.WORK -> LyraTertiaryGreen
            }
            // A null turningAge shows AGE UNAVAILABLE instead of an age.
            val ageText = occurrence.turningAge?.let { "TURNS $it" } ?: "AGE UNAVAILABLE"
            // A tap opens the person dialog in edit mode for this occurrence.
            Card(
                onClick = { editingPerson = occurrence },
                modifier = Modifier.fillMaxWidth().border(1.dp, LyraBorder, RoundedCornerShape(8.dp)),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = LyraSurface)
            ) {
                // with makes the PerigeeCardContent value the receiver, so its Content member can
                // be called inside the card.
                with(PerigeeCardContent(occurrence, ageText, tagColor)) { Content() }
            }
        }

        item { SectionHeader("EVENTS (${events.size})", "ADD EVENT") { addingEvent = true } }
        // Each pair is destructured into the event and its status line; a tap opens the event
        // dialog in edit mode.
        items(events) { (event, status) ->
            Card(
                onClick = { editingEvent = event },
                modifier = Modifier.fillMaxWidth().border(1.dp, LyraBorder, RoundedCornerShape(8.dp)),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = LyraSurface)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(status, color = LyraTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // listOfNotNull drops a null location and a blank note, since ifBlank turns
                    // the note into null. An event with neither shows only its category name.
                    Text(
                        text = listOfNotNull(event.category.name, event.location, event.notes.ifBlank { null }).joinToString(" • "),
                        color = LyraTextSecondary, fontSize = 11.sp
                    )
                }
            }
        }
        item { Spacer(modifier = Modifier.height(16.dp)) }
    }
}

/**
 * The border uses the accent at half opacity, while the label is always cyan whatever the accent.
 */
@Composable
private fun PerigeePanel(label: String, accent: Color, content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = LyraSurface)
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label, color = LyraSecondaryCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            content()
        }
    }
}

/**
 * weight(1f) lets the label take all free width, which pushes the button to the end of the row.
 */
@Composable
private fun SectionHeader(label: String, action: String, onAction: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = LyraPrimaryGold, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        OutlinedButton(onClick = onAction, shape = RoundedCornerShape(6.dp)) {
            Text(action, color = LyraPrimaryGold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}
