package com.example.lyra.ai

import android.app.AlarmManager
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.example.lyra.briefing.BriefingComposer
import com.example.lyra.data.db.LyraDatabaseHelper
import com.example.lyra.data.models.AiChatMessage
import com.example.lyra.data.models.EventCategory
import com.example.lyra.data.models.ReminderStatus
import com.example.lyra.perigee.PerigeeEngine
import com.example.lyra.sidereal.HomelandSnapshot
import com.example.lyra.sidereal.MarketSummary
import com.example.lyra.sidereal.SiderealSnapshot
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class AiCopilotTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db = LyraDatabaseHelper(app)
    private val now = LocalDateTime.of(2026, 6, 3, 10, 0)
    private val zone = ZoneId.of("America/New_York")

    private fun chat(settings: AiSettings, prompt: String, history: List<AiChatMessage> = emptyList()) = runBlocking {
        AiAssistantEngine.processUserMessage(settings = settings, overrideDateTime = now, dbHelper = db,
            currentHistory = history, activePrompt = prompt, context = app)
    }

    @Test
    fun chatTurnThroughStandInRunsTheActionsTheAppRecovers() {
        // OpenAI in JSON mode: the reply is read from the JSON; the shield recovers the to-do.
        val todo = chat(AiSettings(true, AiProvider.OPENAI, "sk-test"), "Add a to-do to call the clinic tomorrow").getOrThrow()
        assertEquals("Acknowledged: Add a to-do to call the clinic tomorrow", todo.reply)
        assertEquals(listOf("CREATE_TODO"), todo.executedActions.map { it.type })
        val item = db.getAllChecklistItems().single { it.title == "To call the clinic" }
        assertEquals("2026-06-04", item.specificDate)
        assertEquals("CREATE_TODO", JSONObject(todo.rawJson!!).getJSONArray("actions").getJSONObject(0).getString("type"))

        // Claude answers plain text (no JSON mode): the raw text is the reply and the shield logs the note.
        val history = listOf(AiChatMessage(sender = "USER", content = "Hi"), AiChatMessage(sender = "ASSISTANT", content = "Hello"))
        val note = chat(AiSettings(true, AiProvider.CLAUDE, "sk-ant-test"), "Please take note that the clinic moved to Elm Street", history).getOrThrow()
        assertEquals("Acknowledged: Please take note that the clinic moved to Elm Street", note.reply)
        assertEquals(listOf("RECORD_NOTE"), note.executedActions.map { it.type })
        val logged = db.getAllFieldNotes().single { it.title == "[GENERAL] That the clinic moved to Elm Street" }
        assertEquals("2026-06-03", logged.date)
        assertEquals("2026-06-03 10:00 EDT", logged.timestamp)
    }

    @Test
    fun eachActionTypeWritesItsRow() = runBlocking {
        val executed = mutableListOf<ExecutedAiAction>()
        suspend fun run(json: String, userMessage: String = "") = AiAssistantEngine.executeAction(JSONObject(json), db,
            db.getAllEvents(), db.getAllChecklistItems(), db.getAllReminders(), "2026-06-03", now, app, userMessage, executed)

        run("""{"type":"CREATE_EVENT","title":"Family Reunion","startDate":"July 4","endDate":"2026-07-06","category":"personal","location":"Lake House"}""")
        val event = db.getAllEvents().single { it.title == "Family Reunion" }
        assertEquals(listOf("2026-07-04", "2026-07-06", "Lake House"), listOf(event.startDate, event.endDate, event.location))
        assertEquals(EventCategory.PERSONAL, event.category)

        run("""{"type":"ADD_TASK","title":"Send rent to Dad","date":"6/4","time":"09:00"}""")
        val todo = db.getAllChecklistItems().single { it.title == "Send rent to Dad" }
        assertEquals(listOf("2026-06-04", "09:00"), listOf(todo.specificDate, todo.timeOfDay))
        run("""{"type":"COMPLETE_TODO","title":"Send rent to Dad","date":"2026-06-04"}""", "Sent rent via Zelle, confirmation #AB12")
        assertTrue(db.getChecklistItem(todo.id)!!.isCompletedOn(LocalDate.of(2026, 6, 4)))
        val payment = db.getAllRentPayments().single { it.paymentDate == "2026-06-04" }
        assertEquals(1, payment.weekNumber)
        assertEquals("Paid via Zelle • Conf #AB12", payment.notes)

        run("""{"type":"SET_REMINDER","title":"Call the clinic","date":"2030-06-06","time":"09:00"}""")
        val reminder = db.getAllReminders().single { it.title == "Call the clinic" }
        assertEquals(listOf("2030-06-06", "09:00:00", now.toString()), listOf(reminder.targetDate, reminder.targetTime, reminder.createdAt))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(ZonedDateTime.of(2030, 6, 6, 9, 0, 0, 0, zone).toInstant().toEpochMilli(), alarm.triggerAtTime)
        run("""{"type":"SNOOZE_REMINDER","title":"Call the clinic","durationMinutes":30}""")
        val snoozed = db.getReminder(reminder.id)!!
        assertEquals(ReminderStatus.SNOOZED, snoozed.status)
        assertTrue(snoozed.targetTimestamp > System.currentTimeMillis() + 29 * 60_000L)

        run("""{"type":"RECORD_NOTE","title":"Clinic address","content":"Elm Street"}""")
        val note = db.getAllFieldNotes().single { it.title == "Clinic address" }
        assertEquals(listOf("2026-06-03", "2026-06-03 10:00 EDT", "Elm Street"), listOf(note.date, note.timestamp, note.content))
        run("""{"type":"UPDATE_NOTE","title":"Clinic address","content":"Oak Street"}""")
        assertEquals("Oak Street", db.getAllFieldNotes().single { it.id == note.id }.content)

        run("""{"type":"CREATE_PERMIT","title":"Carry Permit","category":"FIREARM_PERMIT","expirationDate":"2027-01-31","number":"HQL-1"}""")
        assertEquals("HQL-1", db.getAllPermits().single { it.title == "Carry Permit" }.identifyingNumber)
        run("""{"type":"CREATE_SUBSCRIPTION","title":"Cloud Backup","cost":9.99,"nextBillingDate":"2099-07-01"}""")
        assertEquals(9.99, db.getAllSubscriptions(autoAdvance = false).single { it.title == "Cloud Backup" }.cost, 0.0)
        run("""{"type":"CREATE_FINANCIAL_ASSET","symbol":"pa","name":"Palladium"}""")
        assertEquals("Palladium", db.getAllFinancialAssets().single { it.symbol == "PA" }.name)
        run("""{"type":"CREATE_SPECIAL_ATTENTION","name":"Port strike","scope":"SIDEREAL"}""")
        assertTrue(db.getAllSpecialAttention().single { it.name == "Port strike" }.isActive)

        run("""{"type":"DELETE_EVENT","title":"Family Reunion"}""")
        assertTrue(db.getAllEvents().none { it.title == "Family Reunion" })
        assertEquals(listOf("CREATE_EVENT", "CREATE_TODO", "COMPLETE_TODO", "CREATE_REMINDER", "SNOOZE_REMINDER", "RECORD_NOTE",
            "UPDATE_NOTE", "CREATE_PERMIT", "CREATE_SUBSCRIPTION", "CREATE_FINANCIAL_ASSET", "CREATE_SPECIAL_ATTENTION", "DELETE_EVENT"),
            executed.map { it.type })

        // Cancel, edit and remove types reach their own action, not the create that shares their noun.
        run("""{"type":"CREATE_EVENT","title":"Dentist","startDate":"2026-06-10","endDate":"2026-06-10"}""")
        run("""{"type":"CANCEL_EVENT","title":"Dentist"}""")
        assertTrue(db.getAllEvents().none { it.title == "Dentist" })
        run("""{"type":"EDIT_NOTE","title":"Clinic address","content":"Pine Street"}""")
        assertEquals("Pine Street", db.getAllFieldNotes().single { it.title == "Clinic address" }.content)
        run("""{"type":"REMOVE_REMINDER","title":"Call the clinic"}""")
        assertNull(db.getReminder(reminder.id))
    }

    @Test
    fun notConfiguredFailsWithNothingQueried() {
        for (settings in listOf(AiSettings(false, AiProvider.OPENAI, "sk-test"), AiSettings(true, AiProvider.OPENAI, " "),
            AiSettings(true, AiProvider.NONE, "sk-test"))) {
            assertEquals("AI Copilot is not configured. Please check AI settings.", chat(settings, "Hello").exceptionOrNull()?.message)
        }
        assertFalse(app.getDatabasePath("lyra.db").exists())
    }

    @Test
    fun jsonExtractedFromFencedAndMixedText() {
        val fenced = AiAssistantEngine.extractJsonObject("Here you go:\n```json\n{\"reply\":\"ok\",\"action\":{\"type\":\"CREATE_TODO\"}}\n```")!!
        assertEquals("ok", fenced.getString("reply"))
        assertEquals("CREATE_TODO", AiAssistantEngine.extractActionsArray(fenced).getJSONObject(0).getString("type"))
        val mixed = AiAssistantEngine.extractJsonObject("Sure! {\"todos\":[{\"title\":\"A\"},{\"title\":\"B\"}]} Anything else?")!!
        assertEquals(2, AiAssistantEngine.extractActionsArray(mixed).length())
        assertNull(AiAssistantEngine.extractJsonObject("No JSON here at all."))
    }

    @Test
    fun providerErrorsSurface() = runBlocking {
        assertEquals("OpenAI (401): Incorrect API key provided: bad-key.",
            chat(AiSettings(true, AiProvider.OPENAI, "bad-key"), "Hello").exceptionOrNull()?.message)
        val good = mapOf(AiProvider.OPENAI to "sk-test", AiProvider.GEMINI to "AIza-test", AiProvider.CLAUDE to "sk-ant-test")
        val bad = mapOf(AiProvider.OPENAI to "OpenAI (401): Incorrect API key provided: nope.",
            AiProvider.GEMINI to "Gemini (400): API key not valid. Please pass a valid API key.",
            AiProvider.CLAUDE to "Claude (401): invalid x-api-key")
        for ((provider, key) in good) {
            assertEquals("Connected to ${provider.displayName} successfully.",
                AiBriefingSynthesizer.testConnection(AiSettings(true, provider, key)).getOrThrow())
            assertEquals(bad[provider], AiBriefingSynthesizer.testConnection(AiSettings(true, provider, "nope")).exceptionOrNull()?.message)
        }
    }

    @Test
    fun aiBriefingFallsBackToThePlainOneWithTheError() = runBlocking {
        val at = ZonedDateTime.of(2026, 6, 3, 9, 0, 0, 0, zone)
        val perigee = PerigeeEngine(db).generateSnapshot(at.toLocalDate(), at.toLocalTime())
        val sidereal = SiderealSnapshot(emptyList(), MarketSummary(emptyList(), 85.0, emptyList(), ""), HomelandSnapshot(emptyList(), emptyList()))
        val plain = BriefingComposer.composeBriefing(perigee, sidereal, overrideZonedDateTime = at)

        val failed = BriefingComposer.composeWithOptionalAi(perigee, sidereal, AiSettings(true, AiProvider.CLAUDE, "nope"), overrideZonedDateTime = at)
        assertEquals(plain.copy(aiProvider = AiProvider.CLAUDE, aiModel = "claude-3-5-haiku-20241022", aiError = "Claude (401): invalid x-api-key"), failed)

        val enhanced = BriefingComposer.composeWithOptionalAi(perigee, sidereal, AiSettings(true, AiProvider.GEMINI, "AIza-test"), overrideZonedDateTime = at)
        assertTrue(enhanced.isAiEnhanced)
        assertTrue(enhanced.fullMarkdownText.startsWith("Acknowledged: Below is the current deterministic baseline briefing report"))
        assertNull(enhanced.aiError)
    }
}
