package com.example.lyra.ai

import org.json.JSONArray

/**
 * Asks the LLM to interpret the chat exchange and returns the extracted action objects.
 * Any failure yields an empty array.
 */
suspend fun dynamicInterpretIntentsViaLlm(
    currentDateStr: String,
    userMessage: String,
    assistantReply: String,
    settings: AiSettings
): JSONArray {
    // The reference date is interpolated so relative phrases like "tomorrow" resolve against the
    // caller's date, not the model's own notion of today.
    val sysPrompt = """
            You are the Lyra Autonomous Semantic Intent Interpreter.
            Today's reference date is $currentDateStr.
            Analyze the operator's input and the assistant's response.
            Determine what system actions the operator wanted executed or the assistant committed to executing.
            
            Supported action types and schema:
            1. CREATE_TODO: for any task, to-do item, report, checklist item, or chore.
               Schema: {"type": "CREATE_TODO", "title": string, "date": "YYYY-MM-DD", "category": "OPERATIONAL"|"PERSONAL"|"FINANCIAL"|"HEALTH", "notes": string}
               NOTE: Calculate relative dates like "tomorrow" relative to $currentDateStr.
            2. RECORD_NOTE: for any note, confirmation number, receipt, incident log, or record.
               Schema: {"type": "RECORD_NOTE", "title": string, "content": string, "category": string, "date": "$currentDateStr"}
            3. CREATE_EVENT: for calendar events, vacations, trips, meetings, appointments, parties.
               Schema: {"type": "CREATE_EVENT", "title": string, "startDate": "YYYY-MM-DD", "endDate": "YYYY-MM-DD", "category": string, "location": string, "notes": string}
            4. COMPLETE_TODO: for tasks marked completed or done.
               Schema: {"type": "COMPLETE_TODO", "title": string, "date": "$currentDateStr"}
            5. CREATE_REMINDER: for alarms or time notifications.
               Schema: {"type": "CREATE_REMINDER", "title": string, "date": "YYYY-MM-DD", "time": "HH:mm:ss"}
            6. DELETE_TODO / DELETE_EVENT / DELETE_REMINDER: for cancelled or deleted items.
               Schema: {"type": "DELETE_TODO"|"DELETE_EVENT"|"DELETE_REMINDER", "title": string}
            7. CREATE_FINANCIAL_ASSET: for tracking new commodities, metals, crypto, or stocks (e.g. Platinum "XPT", Copper "HG", Nickel "JJN", Palladium "PA").
               Schema: {"type": "CREATE_FINANCIAL_ASSET", "symbol": string, "name": string, "notes": string}
            
            RULES:
            - If the operator commands "don't create", "cancel", "never mind", do NOT output CREATE actions.
            - If no action is intended or requested, return an empty actions array: {"actions": []}.
            - Output MUST be valid JSON conforming to: {"actions": [ ... ]}.
        """.trimIndent()

    // User and assistant text are embedded verbatim inside quotes; embedded quotes are not
    // escaped, so the model sees them as typed.
    val prompt = """
            Operator message: "$userMessage"
            Assistant response: "$assistantReply"
            Output JSON:
        """.trimIndent()

    return try {
        // The numeric arguments and trailing flag are passed positionally to executeChatPrompt;
        // their meaning is defined there, so keep the order intact when editing.
        val result = AiBriefingSynthesizer.executeChatPrompt(
            settings, sysPrompt, emptyList(), prompt, 600, 8000, 15000, true
        )
        if (result.isSuccess) {
            // Models may wrap JSON in prose or code fences, so only the extracted object is parsed
            // rather than the raw text.
            val raw = result.getOrThrow().trim()
            // Extract the JSON object from the raw response
            val objStr = AiAssistantEngine.extractJsonObject(raw)
            // A reply with no recognisable JSON object is treated as "no actions" rather than an
            // error.
            if (objStr != null) {
                AiAssistantEngine.extractActionsArray(objStr)
            } else {
                JSONArray()
            }
        } else {
            JSONArray()
        }
    } catch (e: Exception) {
        // Every failure path, including parse errors, returns an empty array so callers never have
        // to handle exceptions from interpretation.
        JSONArray()
    }
}
