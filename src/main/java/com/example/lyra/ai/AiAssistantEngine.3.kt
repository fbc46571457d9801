package com.example.lyra.ai

import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.ChecklistItem
import com.example.lyra.data.models.RecurrenceType
import com.example.lyra.data.models.RentPayment
import com.example.lyra.perigee.RentCalculator
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * AiAssistantEngine
 * Backend of Lyra's AI Copilot.
 * Handles:
 * - Intelligent context collation from DB (Chores, Habits, Todos, Medications, Supplies, Inventory Items, and Budgets)
 * - OpenAI ChatCompletion API request body and response JSON processing.
 * - Medication, Supply Inventory, inventory ledger, and calendar scheduler state-reconciliation/rollovers
 */
class AiAssistantEngine {

    /**
     * Heuristic intent matcher. Extracts if the assistant's conversation or user's statement implies 
     * completing a specific todo item (e.g. "mark complete", "check off", "done with").
     * Returns the matched [ChecklistItem] if found, or null if none matches.
     */
    fun extractTodoCompletionFromText(
        userMessage: String,
        replyText: String,
        todos: List<ChecklistItem>,
        currentDateStr: String
    ): ChecklistItem? {
        val combinedText = "$userMessage\n$replyText"
        
        val completionTriggerRegex = Regex(
            "(?i)\\b(" +
                "mark\\s+(?:[a-z0-9\\s'-]{0,30}?\\s+)?(as\\s+)?(complete|completed|done)|" +
                "check(ed)?\\s+(?:[a-z0-9\\s'-]{0,30}?\\s+)?off|" +
                "check(ed)?\\s+off|" +
                "took\\s+my\\s+(medicine|meds)|" +
                "take\\s+(medicine|meds)|" +
                "done\\s+with|" +
                "finished|" +
                "completed|" +
                "check\\s+the\\s+box|" +
                "sent\\s+(?:[a-z0-9\\s'-]{0,30}?\\s+)?rent|" +
                "paid\\s+(?:[a-z0-9\\s'-]{0,30}?\\s+)?rent" +
            ")\\b"
        )
        // Nothing is matched unless a completion phrase appears somewhere in the user message or
        // the reply, so merely naming an item is not enough.
        if (!completionTriggerRegex.containsMatchIn(combinedText)) {
            return null
        }

        // An unreadable date falls back to today's date on the device instead of failing the
        // match.
        val currentLd = try {
            LocalDate.parse(currentDateStr)
        } catch (e: Exception) {
            LocalDate.now()
        }

        // 1. Keyword-specific rapid-resolution rules
        val hasMedicine = Regex("(?i)\\b(medicine|meds?)\\b").containsMatchIn(combinedText)
        if (hasMedicine) {
            // The title check for "med" is a substring match and also accepts titles that only
            // contain those letters inside a longer word, and the first such item in list order
            // wins.
            val medItem = todos.find { it.title.contains("medicine", ignoreCase = true) || it.title.contains("med", ignoreCase = true) }
            if (medItem != null) return medItem
        }

        val hasLaundry = Regex("(?i)\\b(laundry)\\b").containsMatchIn(combinedText)
        if (hasLaundry) {
            val laundryItem = todos.find { it.title.contains("laundry", ignoreCase = true) }
            if (laundryItem != null) return laundryItem
        }

        val hasTimeOff = Regex("(?i)\\b(time[- ]off|vacation)\\b").containsMatchIn(combinedText)
        if (hasTimeOff) {
            val timeOffItem = todos.find { it.title.contains("time-off", ignoreCase = true) || it.title.contains("time off", ignoreCase = true) }
            if (timeOffItem != null) return timeOffItem
        }

        val hasRent = Regex("(?i)\\b(rent)\\b").containsMatchIn(combinedText)
        if (hasRent) {
            val rentItem = todos.find { it.title.contains("rent", ignoreCase = true) }
            if (rentItem != null) return rentItem
        }

        // 2. Items due on the current date first, then overdue ones
        val sortedTodos = todos.sortedWith(
            compareByDescending<ChecklistItem> { it.date == currentLd.toString() }
                .thenByDescending { it.date?.let { date -> date < currentLd.toString() } ?: false }
        )

        // 3. Full title mentioned in either message
        for (item in sortedTodos) {
            if (userMessage.contains(item.title, ignoreCase = true) || 
                replyText.contains(item.title, ignoreCase = true)) {
                return item
            }
        }

        // 4. Every longer word of the title mentioned in either message
        for (item in sortedTodos) {
            // Words of three letters or fewer are dropped, and a title made only of such words can
            // never match at this step.
            val itemWords = item.title.split(" ", "-", "_", ",")
                .map { it.trim().lowercase() }
                .filter { it.length > 3 }
            if (itemWords.isNotEmpty()) {
                val matchesAll = itemWords.all { word ->
                    userMessage.contains(word, ignoreCase = true) || replyText.contains(word, ignoreCase = true)
                }
                if (matchesAll) {
                    return item
                }
            }
        }

        return null
    }

    /**
     * Toggles the item's completion for compDate, records a rent payment when the item looks like
     * rent, and reports the action both to executed and, when given, to actionsArr.
     */
    fun executeCompleteChecklistItem(
        dbHelper: LyraDatabaseHelper,
        targetItem: ChecklistItem,
        compDate: String,
        executed: MutableList<ExecutedAiAction>,
        actionsArr: JSONArray? = null,
        userMessage: String? = null
    ) {
        // The completion is toggled before the rent bookkeeping, so a failure in the rent steps
        // leaves the item's completion state already changed.
        dbHelper.toggleChecklistItemCompletion(targetItem.id, compDate)

        // Auto-sync rent weeks if an item represents a weekly rent/Thursday payment
        val isRentOrThursday = targetItem.title.contains("rent", ignoreCase = true) ||
                (targetItem.recurrenceType == RecurrenceType.DAYS_OF_WEEK && 
                 (targetItem.daysOfWeek?.contains("THU", ignoreCase = true) == true))

        var confirmationNum: String? = null
        if (isRentOrThursday) {
            // Any failure here, such as compDate not parsing as a date, is swallowed, so the item
            // stays toggled with no rent record and no error reported.
            try {
                val ld = LocalDate.parse(compDate)
                val thursdays = RentCalculator.getThursdaysInMonth(ld.year, ld.monthValue)
                
                // When the date is not itself a Thursday, the week is the count of Thursdays on or
                // before it, so a Wednesday the 10th in a month whose Thursdays fall on the 4th
                // and 11th gets week 1; a date before the first Thursday also gets week 1.
                val weekNum = if (thursdays.contains(ld)) {
                    thursdays.indexOf(ld) + 1
                } else {
                    val idx = thursdays.filter { it.isBefore(ld) || it.isEqual(ld) }
                    if (idx.isNotEmpty()) idx.size else 1
                }

                // Parse details from userMessage if provided
                val confRegex = Regex(
                    "(?i)\\b(?:confirmation\\s*(?:number|no|#)?|conf(?:irmation)?\\s*#?|txn\\s*#?|ref(?:erence)?\\s*#?)\\s*[:=]?\\s*([a-z0-9]+)\\b"
                )
                if (!userMessage.isNullOrBlank()) {
                    val match = confRegex.find(userMessage)
                    if (match != null) {
                        confirmationNum = match.groupValues.getOrNull(1)?.trim()
                    }
                }

                val platform = when {
                    userMessage?.contains("BofA", ignoreCase = true) == true || 
                    userMessage?.contains("Bank of America", ignoreCase = true) == true -> "BofA app"
                    userMessage?.contains("Zelle", ignoreCase = true) == true -> "Zelle"
                    userMessage?.contains("Venmo", ignoreCase = true) == true -> "Venmo"
                    userMessage?.contains("PayPal", ignoreCase = true) == true -> "PayPal"
                    userMessage?.contains("Cash App", ignoreCase = true) == true -> "Cash App"
                    else -> null
                }

                val recipient = when {
                    userMessage?.contains("dad", ignoreCase = true) == true -> "dad"
                    else -> null
                }

                val paymentNotes = when {
                    // The most specific note wins: the confirmation number, then the platform,
                    // then the recipient; a recipient with no platform is not recorded.
                    !confirmationNum.isNullOrBlank() && platform != null && recipient != null -> {
                        "Paid to $recipient via $platform • Conf #$confirmationNum"
                    }
                    !confirmationNum.isNullOrBlank() && platform != null -> {
                        "Paid via $platform • Conf #$confirmationNum"
                    }
                    !confirmationNum.isNullOrBlank() -> {
                        "Payment confirmed • Conf #$confirmationNum"
                    }
                    platform != null && recipient != null -> {
                        "Paid to $recipient via $platform"
                    }
                    platform != null -> {
                        "Paid via $platform"
                    }
                    else -> {
                        "Marked complete via AI Copilot"
                    }
                }

                val allPayments = dbHelper.getAllRentPayments()
                // A payment is matched by its exact date string alone, so completing the same date
                // twice updates one record instead of adding a second.
                val existingPayment = allPayments.find { it.paymentDate == compDate }
                
                if (existingPayment != null) {
                    // Notes already on the payment are kept only when this message carries no
                    // confirmation number and they were not written by an earlier Copilot
                    // completion, so notes entered by hand survive a re-completion.
                    val finalNotes = if (confirmationNum.isNullOrBlank() && 
                                         existingPayment.notes.isNotBlank() && 
                                         !existingPayment.notes.contains("AI Copilot", ignoreCase = true)) {
                        existingPayment.notes
                    } else {
                        paymentNotes
                    }
                    dbHelper.updateRentPayment(existingPayment.copy(week = weekNum, notes = finalNotes))
                } else {
                    val rp = RentPayment(
                        year = ld.year,
                        month = ld.monthValue,
                        paymentDate = compDate,
                        week = weekNum,
                        status = "PAID",
                        notes = paymentNotes
                    )
                    dbHelper.recordRentPayment(rp)
                }
            } catch (e: Exception) {}
        }

        // Parse confirmation numbers for non-rent tasks
        if (confirmationNum == null) {
            val confRegex = Regex(
                "(?i)\\b(?:confirmation\\s*(?:number|no|#)?|conf(?:irmation)?\\s*#?|txn\\s*#?|ref(?:erence)?\\s*#?)\\s*[:=]?\\s*([a-z0-9]+)\\b"
            )
            if (!userMessage.isNullOrBlank()) {
                val match = confRegex.find(userMessage)
                if (match != null) {
                    confirmationNum = match.groupValues.getOrNull(1)?.trim()
                }
            }
        }

        // Without a confirmation number, the item id stands in so the details line still names a
        // record.
        val actionDetails = if (!confirmationNum.isNullOrBlank()) {
            "Marked complete for $compDate (Conf #$confirmationNum)"
        } else {
            "Marked complete for $compDate (ID #${targetItem.id})"
        }

        executed.add(
            ExecutedAiAction(
                type = "COMPLETE_TODO",
                payload = targetItem.title,
                details = actionDetails
            )
        )

        // The action is appended to actionsArr so that later processing sees this completion as if
        // it had been requested.
        if (actionsArr != null) {
            try {
                val synthObj = JSONObject().apply {
                    put("type", "COMPLETE_TODO")
                    put("title", targetItem.title)
                    put("id", targetItem.id)
                    put("date", compDate)
                    if (!confirmationNum.isNullOrBlank()) {
                        put("confirmationNumber", confirmationNum)
                    }
                }
                actionsArr.put(synthObj)
            } catch (e: Exception) {}
        }
    }

}

/**
 * Represents the outcome of a successful AI assistant completion call
 */
data class AiSuggestionResult(
    val replyText: String,
    val updatedHistory: List<ChatMessage>,
    val executedActions: List<ExecutedAiAction>,
    val rawJsonPayload: String? = null
)
