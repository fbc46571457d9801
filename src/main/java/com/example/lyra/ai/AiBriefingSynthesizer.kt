/*
 * Sends one prompt to a chosen hosted chat model over a blocking HTTP POST and returns the trimmed
 * reply text, or the error, as a Result. The suspend entry points check the settings, build a
 * system instruction and user text, and move onto Dispatchers.IO. They then call executePrompt,
 * which passes an empty history to executeChatPrompt. executeChatPrompt picks one of three request
 * builders by settings.provider. Each builder writes a provider-specific JSON body, reads the
 * status, pulls the first text part from the reply, and turns HTTP errors, timeouts, unreachable
 * hosts and JSON parse errors into Result.failure; only the timeout constants persist between
 * calls.
 */
package com.example.lyra.ai

import com.example.lyra.data.models.AiChatMessage
import com.example.lyra.perigee.PerigeeSnapshot
import com.example.lyra.sidereal.SiderealSnapshot
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton with no mutable fields, so concurrent calls share nothing but the constants below.
 */
object AiBriefingSynthesizer {

    /**
     * 15 s for opening the socket, used by both the probe and synthesis.
     */
    private const val CONNECT_TIMEOUT_MS = 15000
    /**
     * The probe asks for at most 10 tokens, so 15 s of read time is enough for its short reply.
     */
    private const val TEST_READ_TIMEOUT_MS = 15000
    /**
     * Synthesis asks for up to 2500 tokens and waits up to 60 s between reads; the timeout failure
     * message then reports this as "(> 60s)" because 60000 / 1000 = 60.
     */
    private const val SYNTHESIS_READ_TIMEOUT_MS = 60000

    /**
     * Sends a connectivity probe to the configured AI provider.
     * Returns success containing a confirmation message or failure containing the error.
     */
    suspend fun testConnection(settings: AiSettings): Result<String> = withContext(Dispatchers.IO) {
        // Returns before any network work, so a disabled config never opens a connection.
        if (!settings.isEnabled || settings.provider == AiProvider.NONE) {
            return@withContext Result.failure(Exception("AI is disabled or provider is NONE"))
        }
        // A blank key is rejected here rather than sent and answered with an HTTP auth error.
        if (settings.apiKey.isBlank()) {
            return@withContext Result.failure(Exception("API Key cannot be blank"))
        }

        try {
            // Only success or failure of the round trip is used; the reply text is never compared
            // with "OK".
            val systemInstruction = "You are an automated API connectivity validator. Only respond with the word OK."
            val userPrompt = "Respond with exactly the word OK."
            
            // The history is empty and JSON mode is off, so this is a single system plus user
            // exchange.
            val result = executePrompt(
                settings = settings,
                systemInstruction = systemInstruction,
                userContent = userPrompt,
                maxTokens = 10,
                connectTimeoutMs = CONNECT_TIMEOUT_MS,
                readTimeoutMs = TEST_READ_TIMEOUT_MS
            )
            
            // On success the model's reply is replaced by a fixed message naming the provider; on
            // failure the provider's error Result is returned unchanged.
            if (result.isSuccess) {
                Result.success("Connected to ${settings.provider.displayName} successfully.")
            } else {
                result
            }
        } catch (e: Exception) {
            // Catches anything thrown outside executePrompt's own handlers, so callers always get
            // a Result.
            Result.failure(e)
        }
    }

    /**
     * Synthesizes the deterministic ground truth report into a polished Tearline report.
     */
    suspend fun synthesizeBriefing(
        deterministicReport: String,
        perigee: PerigeeSnapshot,
        sidereal: SiderealSnapshot,
        settings: AiSettings,
        isFlash: Boolean
    ): Result<String> = withContext(Dispatchers.IO) {
        // This combines both checks from testConnection into one failure message, so a caller
        // cannot tell which condition failed.
        if (!settings.isEnabled || settings.provider == AiProvider.NONE || settings.apiKey.isBlank()) {
            return@withContext Result.failure(Exception("AI enhancer is not active or key is missing"))
        }

        // Builds the watchlist block from the sidereal snapshot. Entries with isActive false are
        // dropped, so a non-empty list with no active entries yields the heading with nothing
        // under it.
        val watchlist = if (sidereal.specialAttention.isNotEmpty()) {
            // Each active entry becomes one line, for example "- [CATEGORY] Name (Scope: x):
            // notes". Blank notes are replaced by a fixed default sentence.
            val topics = sidereal.specialAttention
                .filter { it.isActive }
                .joinToString("\n") { "- [${it.category.name}] ${it.name} (Scope: ${it.scope}): ${it.notes.ifBlank { "Active operational surveillance target." }}" }
            """
            ACTIVE STRATEGIC WATCHLIST TARGETS:
            $topics
            """.trimIndent()
        } else {
            "ACTIVE STRATEGIC WATCHLIST TARGETS:\n- [PUBLIC SAFETY / REGULATORY] MARYLAND SPECIAL POLICE (SPO) CONTRACT GUARD EXPANSION: Statutory reform enabling contractual security agencies to commission SPOs with statutory arrest powers on contracted properties. Rapid industry transition, MSP licensing division scrutiny, training standards, and operational deployment."
        }

        // The system instruction carries the output format and editing rules, and the watchlist
        // block is interpolated into directive 5. trimIndent removes the common leading whitespace
        // of the whole block.
        val systemInstruction = """
            You are the LYRA Executive Intelligence Officer.
            You have been provided with deterministic ground truth data from the local core (Perigee) and live external sensors (Sidereal).
            
            STRICT DIRECTIVES:
            1. GROUND TRUTH INVIOLABILITY: You MUST preserve all factual names, dates, ages, event titles, rent due states, chores, weather numbers, and market quotes verbatim. NEVER hallucinate or alter any calendar numbers. If an age is marked [AGE UNAVAILABLE], retain that exact string.
            2. TEARLINE SPECIFICATION: The output must strictly follow the tearline military dispatch structure:
               //REPORT//YYYY.MM.DD-HHMM(TIMEZONE)//
               //PRECEDENCE//
               //BLUF: [Synthesized 1-3 sentence sharp Bottom Line Up Front]
               -------BEGIN TEARLINE-------
               [Section headers: --->BIRTHDAYS<---, --->RECURRING REMINDERS<---, --->UPCOMING EVENTS<---, --->WEATHER OBSERVATIONS<---, --->FINANCIAL INTELLIGENCE<---, --->SOUND MONEY & STRATEGIC SPECIE (VEGA)<---, --->DOMESTIC HOMELAND MATTERS<---, --->INTERNATIONAL MATTERS<---, --->TACTICAL WIRE (OSINT)<---]
               -------END TEARLINE-------
               >ANALYST COMMENTS: [Final Expansive Analyst Comments]
            3. PHRASING & EDITORIAL REFINEMENT:
               - When mentioning an approaching milestone birthday, ALWAYS state "[Name]'s birthday approaching on [Date]". NEVER say that the person themselves is approaching.
               - DO NOT use the word "tactical" anywhere in the briefing (except inside the Section 8 header --->TACTICAL WIRE (OSINT)<--- if retained).
            4. SUPPRESS UNHELPFUL / BOILERPLATE ANALYST COMMENTS:
               - ONLY include an 'ANALYST COMMENTS:' line under a section if there is a genuine anomaly, severe advisory, immediate milestone today, or critical operational development.
               - DO NOT output robotic corporate filler like "everything is normal", "conditions nominal", "maintain peripheral awareness", "monitored sector conditions stable", or "recurring financial controls remain in sync with scheduled accounting directives". If conditions are routine, omit the analyst comments block entirely.
            5. STRATEGIC WATCHLIST & DOMAIN INTELLIGENCE:
               Provide incisive, real-world operational intelligence. For Maryland Special Police (SPO) and contract security agency evolution: analyze the regulatory paradigm shift where agency-employed guards now hold SPO commissions with arrest powers on client property, MSP licensing oversight dynamics, legal liabilities, training requirements, and industry expansion. Apply this same depth of operational intelligence to every item in the user's strategic watchlist.
               
               $watchlist
            6. SOUND MONEY & STRATEGIC SPECIE (VEGA) INTELLIGENCE:
               - When synthesizing precious and base-metal specie data, preserve exact quotes: Gold/Silver ratio (COMEX GSR vs UPMA GeSeR spread), Goldback dual-rate spread and spend arbitrage boost (+3.69%), Platinum/Gold compression dislocation (~0.41x Au vs historical 1.25x-1.80x norm), and base-metal asymmetric call options (Pre-1982 95% copper cents at ~2.7x face melt value, US 5¢ nickels with statutory $0.05 downside floor under 31 CFR Part 82).
               - Provide sharp quantitative directives in the final >ANALYST COMMENTS on physical specie allocation and counterparty debasement risk defense.
            7. FINAL ANALYST COMMENTS: Synthesize sharp, personalized analytical insights focused on strategic impacts, preparations, schedule intersections, and actionable situational awareness.
            8. CRITICAL THREAT & OSINT WIRE INTEGRATION:
               - If the baseline report contains warnings of energy/fuel crisis, refinery disruptions, imminent fuel price hikes (e.g. Tom Kloza/Gulf Oil, Mike Wirth/Chevron, European diesel spikes, refinery/terminal attacks like Yanbu), kinetic military strikes (e.g. fighter shootdowns, drone/missile strikes), or civil surveillance alerts:
               - You MUST synthesize these critical alarms directly into the BLUF and the final >ANALYST COMMENTS.
               - NEVER assert that "domestic infrastructure and public safety remain nominal" or "critical infrastructure grids demonstrate operational resilience" when active dispatches indicate fuel crisis, refinery outages, or supply chain shocks.
               - Explicitly provide actionable readiness guidance (e.g. topping off fuel reserves, verifying generator run-readiness and fuel stabilization, mitigating transport inflation) in the final >ANALYST COMMENTS.
        """.trimIndent()

        // The deterministic report is embedded unchanged in the user turn; the model is asked to
        // reformat it under the system rules.
        val userPrompt = """
            Below is the current deterministic baseline briefing report:
            
            $deterministicReport
            
            Synthesize and format the complete updated dispatch adhering to all strict directives above, providing deep operational context on all strategic watchlist topics.
        """.trimIndent()

        // This result is returned as is; any failure from the provider call becomes the result of
        // synthesizeBriefing.
        executePrompt(
            settings = settings,
            systemInstruction = systemInstruction,
            userContent = userPrompt,
            maxTokens = 2500,
            connectTimeoutMs = CONNECT_TIMEOUT_MS,
            readTimeoutMs = SYNTHESIS_READ_TIMEOUT_MS
        )
    }

    /**
     * Convenience wrapper for single-turn calls with no history and no JSON mode. It is not a
     * suspend function and blocks the calling thread on network I/O, so callers must already be
     * off the main thread.
     */
    internal fun executePrompt(
        settings: AiSettings,
        systemInstruction: String,
        userContent: String,
        maxTokens: Int = 2048,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = SYNTHESIS_READ_TIMEOUT_MS
    ): Result<String> {
        // With an empty history, each provider sends at most a system instruction and the one user
        // message.
        return executeChatPrompt(
            settings = settings,
            systemInstruction = systemInstruction,
            conversationHistory = emptyList(),
            userContent = userContent,
            maxTokens = maxTokens,
            connectTimeoutMs = connectTimeoutMs,
            readTimeoutMs = readTimeoutMs
        )
    }

    /**
     * Dispatches a prompt with prior turns to the provider in settings. The call blocks the
     * current thread for up to the connect timeout plus the read timeout between reads.
     */
    internal fun executeChatPrompt(
        settings: AiSettings,
        systemInstruction: String,
        conversationHistory: List<AiChatMessage>,
        userContent: String,
        maxTokens: Int = 2048,
        connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
        readTimeoutMs: Int = SYNTHESIS_READ_TIMEOUT_MS,
        isJsonMode: Boolean = false
    ): Result<String> {
        // The when is exhaustive over AiProvider, so a new enum value will not compile until it is
        // routed here.
        return when (settings.provider) {
            AiProvider.OPENAI -> callOpenAi(settings, systemInstruction, conversationHistory, userContent, maxTokens, connectTimeoutMs, readTimeoutMs, isJsonMode)
            AiProvider.GEMINI -> callGemini(settings, systemInstruction, conversationHistory, userContent, maxTokens, connectTimeoutMs, readTimeoutMs, isJsonMode)
            // isJsonMode is not passed here, so JSON mode has no effect when the provider is
            // CLAUDE.
            AiProvider.CLAUDE -> callClaude(settings, systemInstruction, conversationHistory, userContent, maxTokens, connectTimeoutMs, readTimeoutMs)
            // NONE fails without any network call, mirroring the guard in the suspend entry
            // points.
            AiProvider.NONE -> Result.failure(Exception("AI provider is not configured (NONE)"))
        }
    }

    /**
     * OpenAI chat completions request. Unlike the other two builders, this one sends history turns
     * in their original order without merging or stripping, placing the system text as the first
     * message.
     */
    private fun callOpenAi(
        settings: AiSettings,
        systemInstruction: String,
        conversationHistory: List<AiChatMessage>,
        userContent: String,
        maxTokens: Int,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        isJsonMode: Boolean = false
    ): Result<String> {
        return try {
            // The endpoint is fixed; only the model name comes from settings.
            val url = URL("https://api.openai.com/v1/chat/completions")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            // The key is trimmed so pasted leading or trailing whitespace does not break the
            // bearer header.
            conn.setRequestProperty("Authorization", "Bearer ${settings.apiKey.trim()}")

            val messagesArray = JSONArray()

            // A blank system instruction is left out entirely rather than sent as an empty system
            // message.
            if (systemInstruction.isNotBlank()) {
                val systemMsg = JSONObject()
                systemMsg.put("role", "system")
                systemMsg.put("content", systemInstruction)
                messagesArray.put(systemMsg)
            }

            // Append previous turns (conversation history)
            for (msg in conversationHistory.takeLast(12)) {
                // Any sender other than USER, in any case, is mapped to assistant. Only the last
                // 12 history entries are considered, and blank ones are then skipped, so fewer
                // than 12 may be sent.
                val roleName = if (msg.sender.equals("USER", ignoreCase = true)) "user" else "assistant"
                val text = msg.content.trim()
                if (text.isNotBlank()) {
                    val histMsg = JSONObject()
                    histMsg.put("role", roleName)
                    histMsg.put("content", text)
                    messagesArray.put(histMsg)
                }
            }

            // Append current user message
            val userMsg = JSONObject()
            // The current prompt is always the final message, after the history.
            userMsg.put("role", "user")
            userMsg.put("content", userContent)
            messagesArray.put(userMsg)

            val payload = JSONObject()
            payload.put("model", settings.effectiveModel)
            payload.put("messages", messagesArray)
            // All three providers use temperature 0.2, keeping replies close to deterministic for
            // reformatting.
            payload.put("temperature", 0.2)
            payload.put("max_tokens", maxTokens)
            // When JSON mode is requested, this asks the API for a JSON object reply; the text is
            // still returned as a raw string, not parsed.
            if (isJsonMode) {
                val responseFormat = JSONObject()
                responseFormat.put("type", "json_object")
                payload.put("response_format", responseFormat)
            }

            // The body must be written and the stream closed before responseCode is read, because
            // reading the code completes the request.
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            val code = conn.responseCode
            // Any 2xx counts as success; every other status goes to the error branch.
            if (code in 200..299) {
                val body = InputStreamReader(conn.inputStream, Charsets.UTF_8).use { it.readText() }
                conn.disconnect()
                val json = JSONObject(body)
                // getJSONArray throws if choices is absent, and the general catch below turns that
                // into a failure.
                val choices = json.getJSONArray("choices")
                if (choices.length() > 0) {
                    // Only the first choice is used, and its message content is trimmed.
                    val content = choices.getJSONObject(0).getJSONObject("message").getString("content")
                    Result.success(content.trim())
                } else {
                    Result.failure(Exception("Empty choices in OpenAI response"))
                }
            } else {
                // The error stream is preferred. If it is null, the normal input stream is tried,
                // and if that throws on an error status, the outer catch returns the exception.
                val errorStream = conn.errorStream ?: conn.inputStream
                val errorBody = errorStream?.let { InputStreamReader(it, Charsets.UTF_8).use { r -> r.readText() } } ?: ""
                conn.disconnect()
                val errorMsg = try {
                    // Uses error.message from a JSON error body. A non-JSON body falls to the
                    // catch and the raw text is used instead. If error exists without message,
                    // optString yields an empty string.
                    JSONObject(errorBody).optJSONObject("error")?.optString("message") ?: errorBody
                } catch (_: Exception) {
                    errorBody
                }
                // The message is prefixed with the provider and status, for example "OpenAI (401):
                // ...".
                Result.failure(Exception("OpenAI ($code): $errorMsg"))
            }
        } catch (e: SocketTimeoutException) {
            // A connect or read timeout both land here, but the text reports only the read timeout
            // in whole seconds.
            Result.failure(Exception("Network timeout waiting for OpenAI response (> ${readTimeoutMs / 1000}s)"))
        } catch (e: UnknownHostException) {
            // Raised when DNS lookup of the host fails, typically with no network.
            Result.failure(Exception("Unable to reach OpenAI servers. Check network connection."))
        } catch (e: Exception) {
            // Covers I/O errors, malformed JSON in success bodies, and a null error stream,
            // returning the exception itself.
            Result.failure(e)
        }
    }

    /**
     * Gemini generateContent request. History is reshaped into runs where roles alternate,
     * starting with user, and the system text goes in a separate system_instruction field.
     */
    private fun callGemini(
        settings: AiSettings,
        systemInstruction: String,
        conversationHistory: List<AiChatMessage>,
        userContent: String,
        maxTokens: Int,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        isJsonMode: Boolean = false
    ): Result<String> {
        return try {
            val modelName = settings.effectiveModel
            // The model name is placed in the path and the trimmed key in the query string; no
            // auth header is set.
            val urlStr = "https://generativelanguage.googleapis.com/v1beta/models/${modelName}:generateContent?key=${settings.apiKey.trim()}"
            val url = URL(urlStr)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")

            val contentsArray = JSONArray()

            // Build list of clean alternating user/model turns
            val cleanTurns = mutableListOf<Pair<String, String>>()
            // USER maps to user and everything else to model, the role names this API expects.
            for (msg in conversationHistory.takeLast(12)) {
                val role = if (msg.sender.equals("USER", ignoreCase = true)) "user" else "model"
                val text = msg.content.trim()
                if (text.isNotBlank()) {
                    if (cleanTurns.isNotEmpty() && cleanTurns.last().first == role) {
                        // Consolidate consecutive messages from the same role
                        val prev = cleanTurns.removeAt(cleanTurns.lastIndex)
                        // Example: user "a", then user "b" becomes a single user turn "a\n\nb".
                        cleanTurns.add(Pair(role, prev.second + "\n\n" + text))
                    } else {
                        cleanTurns.add(Pair(role, text))
                    }
                }
            }

            // Append current user query
            if (cleanTurns.isNotEmpty() && cleanTurns.last().first == "user") {
                // If the history ends with a user turn, the new prompt is merged into it.
                // Otherwise it is added as a new turn, so the list always ends with a user turn.
                val prev = cleanTurns.removeAt(cleanTurns.lastIndex)
                cleanTurns.add(Pair("user", prev.second + "\n\n" + userContent))
            } else {
                cleanTurns.add(Pair("user", userContent))
            }

            // Enforce that first message must be 'user' (strip leading 'model' turns if any)
            while (cleanTurns.isNotEmpty() && cleanTurns.first().first != "user") {
                // Because the list always ends with a user turn, this loop can never empty it; at
                // worst only the current prompt remains.
                cleanTurns.removeAt(0)
            }

            // Append to contentsArray
            for ((role, text) in cleanTurns) {
                // Each turn is sent as a single text part inside a parts array.
                val partsArray = JSONArray()
                val textPart = JSONObject()
                textPart.put("text", text)
                partsArray.put(textPart)

                val contentObj = JSONObject()
                contentObj.put("role", role)
                contentObj.put("parts", partsArray)
                contentsArray.put(contentObj)
            }

            val payload = JSONObject()
            // A blank system instruction omits system_instruction entirely.
            if (systemInstruction.isNotBlank()) {
                val systemPartsArray = JSONArray()
                val systemPart = JSONObject()
                systemPart.put("text", systemInstruction)
                systemPartsArray.put(systemPart)

                val systemInstructionObj = JSONObject()
                systemInstructionObj.put("parts", systemPartsArray)
                payload.put("system_instruction", systemInstructionObj)
            }

            payload.put("contents", contentsArray)

            val generationConfig = JSONObject()
            generationConfig.put("temperature", 0.2)
            // maxOutputTokens is Gemini's name for the same limit as max_tokens elsewhere.
            generationConfig.put("maxOutputTokens", maxTokens)
            if (isJsonMode) {
                // JSON mode here only sets the reply MIME type; the returned text is not
                // validated.
                generationConfig.put("responseMimeType", "application/json")
            }
            payload.put("generationConfig", generationConfig)

            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            val code = conn.responseCode
            if (code in 200..299) {
                val body = InputStreamReader(conn.inputStream, Charsets.UTF_8).use { it.readText() }
                conn.disconnect()
                val json = JSONObject(body)
                // optJSONArray returns null when candidates is missing, so that case becomes a
                // named failure instead of a parse exception.
                val candidates = json.optJSONArray("candidates")
                if (candidates != null && candidates.length() > 0) {
                    val content = candidates.getJSONObject(0).getJSONObject("content")
                    // Only the first part of the first candidate is returned; later parts are
                    // dropped. A missing content or parts field throws and is caught below.
                    val responseText = content.getJSONArray("parts").getJSONObject(0).getString("text")
                    Result.success(responseText.trim())
                } else {
                    Result.failure(Exception("No candidate text in Gemini response"))
                }
            } else {
                val errorStream = conn.errorStream ?: conn.inputStream
                val errorBody = errorStream?.let { InputStreamReader(it, Charsets.UTF_8).use { r -> r.readText() } } ?: ""
                conn.disconnect()
                val errorMsg = try {
                    JSONObject(errorBody).optJSONObject("error")?.optString("message") ?: errorBody
                } catch (_: Exception) {
                    errorBody
                }
                // Same error extraction as the other providers, with a Gemini prefix.
                Result.failure(Exception("Gemini ($code): $errorMsg"))
            }
        } catch (e: SocketTimeoutException) {
            Result.failure(Exception("Network timeout waiting for Gemini response (> ${readTimeoutMs / 1000}s)"))
        } catch (e: UnknownHostException) {
            Result.failure(Exception("Unable to reach Gemini servers. Check network connection."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Anthropic messages request. History is merged into alternating user and assistant turns in
     * the same way as for Gemini, and the system text goes in a top-level system field.
     */
    private fun callClaude(
        settings: AiSettings,
        systemInstruction: String,
        conversationHistory: List<AiChatMessage>,
        userContent: String,
        maxTokens: Int,
        connectTimeoutMs: Int,
        readTimeoutMs: Int
    ): Result<String> {
        return try {
            val url = URL("https://api.anthropic.com/v1/messages")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            // This API takes the trimmed key in an x-api-key header rather than a bearer token.
            conn.setRequestProperty("x-api-key", settings.apiKey.trim())
            // The messages API requires a version header; this fixed value sets the request and
            // response format expected below.
            conn.setRequestProperty("anthropic-version", "2023-06-01")

            // Build strictly alternating user/assistant messages list for Claude
            val cleanTurns = mutableListOf<Pair<String, String>>()
            // Non-USER senders become assistant; consecutive same-role turns are joined with a
            // blank line.
            for (msg in conversationHistory.takeLast(12)) {
                val role = if (msg.sender.equals("USER", ignoreCase = true)) "user" else "assistant"
                val text = msg.content.trim()
                if (text.isNotBlank()) {
                    if (cleanTurns.isNotEmpty() && cleanTurns.last().first == role) {
                        val prev = cleanTurns.removeAt(cleanTurns.lastIndex)
                        cleanTurns.add(Pair(role, prev.second + "\n\n" + text))
                    } else {
                        cleanTurns.add(Pair(role, text))
                    }
                }
            }

            // Append current user query
            if (cleanTurns.isNotEmpty() && cleanTurns.last().first == "user") {
                // Merging keeps roles alternating when the history already ends with a user turn.
                val prev = cleanTurns.removeAt(cleanTurns.lastIndex)
                cleanTurns.add(Pair("user", prev.second + "\n\n" + userContent))
            } else {
                cleanTurns.add(Pair("user", userContent))
            }

            // Enforce that first message must be 'user'
            while (cleanTurns.isNotEmpty() && cleanTurns.first().first != "user") {
                // Strips leading assistant turns; it always stops at the final user turn added
                // above.
                cleanTurns.removeAt(0)
            }

            // Unlike Gemini, each turn's content is a plain string, not a parts array.
            val messagesArray = JSONArray()
            for ((role, text) in cleanTurns) {
                val msgObj = JSONObject()
                msgObj.put("role", role)
                msgObj.put("content", text)
                messagesArray.put(msgObj)
            }

            val payload = JSONObject()
            payload.put("model", settings.effectiveModel)
            payload.put("max_tokens", maxTokens)
            // The system text is omitted when blank, so no empty system field is sent.
            if (systemInstruction.isNotBlank()) {
                payload.put("system", systemInstruction)
            }
            payload.put("messages", messagesArray)
            payload.put("temperature", 0.2)

            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }

            val code = conn.responseCode
            if (code in 200..299) {
                val body = InputStreamReader(conn.inputStream, Charsets.UTF_8).use { it.readText() }
                conn.disconnect()
                val json = JSONObject(body)
                // getJSONArray throws if content is missing, which the general catch returns as a
                // failure.
                val contentArray = json.getJSONArray("content")
                if (contentArray.length() > 0) {
                    // Only the first content block's text is returned; a first block without text
                    // throws and is caught.
                    val text = contentArray.getJSONObject(0).getString("text")
                    Result.success(text.trim())
                } else {
                    Result.failure(Exception("Empty content array in Claude response"))
                }
            } else {
                val errorStream = conn.errorStream ?: conn.inputStream
                val errorBody = errorStream?.let { InputStreamReader(it, Charsets.UTF_8).use { r -> r.readText() } } ?: ""
                conn.disconnect()
                val errorMsg = try {
                    JSONObject(errorBody).optJSONObject("error")?.optString("message") ?: errorBody
                } catch (_: Exception) {
                    errorBody
                }
                // The Claude error message is prefixed with the status code, matching the other
                // providers.
                Result.failure(Exception("Claude ($code): $errorMsg"))
            }
        } catch (e: SocketTimeoutException) {
            Result.failure(Exception("Network timeout waiting for Claude response (> ${readTimeoutMs / 1000}s)"))
        } catch (e: UnknownHostException) {
            Result.failure(Exception("Unable to reach Claude servers. Check network connection."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
