/*
 * Stand-ins for the three LLM services the app calls (AiBriefingSynthesizer: Copilot chat, its second "intent"
 * pass, the AI briefing and the connection test):
 *   api.openai.com                     POST /v1/chat/completions              (Authorization: Bearer KEY)
 *   generativelanguage.googleapis.com  POST /v1beta/models/{model}:generateContent?key=KEY
 *   api.anthropic.com                  POST /v1/messages                      (x-api-key, anthropic-version)
 * Each answers in its service's response shape. No model runs here: the reply only acknowledges the last user
 * message ("Acknowledged: ..."), and it never proposes actions, so whatever the app carries out comes from its own
 * parsing and its text "shield". Where the request asks for JSON (OpenAI response_format, Gemini
 * responseMimeType) the reply is {"reply": "..."}; otherwise plain text. A missing key, or one without the
 * service's key prefix (sk-, AIza, sk-ant-), gets that service's error answer.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject

object LlmProviders {
    fun install() {
        StandIns.register("api.openai.com", ::openAi)
        StandIns.register("generativelanguage.googleapis.com", ::gemini)
        StandIns.register("api.anthropic.com", ::anthropic)
    }

    private fun reply(lastUserText: String, json: Boolean): String {
        val text = "Acknowledged: ${lastUserText.trim()}"
        return if (json) JSONObject().put("reply", text).toString() else text
    }

    private fun error(status: Int, message: String, extra: JSONObject.() -> Unit = {}) =
        StandIns.Response(status, JSONObject().put("error", JSONObject().put("message", message).apply(extra)).toString())

    private fun openAi(req: StandIns.Request): StandIns.Response {
        if (req.method != "POST" || req.path != "/v1/chat/completions") return error(404, "Unknown request URL: ${req.method} ${req.path}")
        val key = req.headers["authorization"].orEmpty().removePrefix("Bearer ").trim()
        if (key.isEmpty()) return error(401, "You didn't provide an API key.") { put("type", "invalid_request_error") }
        if (!key.startsWith("sk-")) return error(401, "Incorrect API key provided: $key.") { put("code", "invalid_api_key") }
        val body = JSONObject(req.body)
        val messages = body.optJSONArray("messages")
        if (!body.has("model") || messages == null || messages.length() == 0) return error(400, "'model' and 'messages' are required.")
        val last = (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }.firstOrNull { it.optString("role") == "user" }
        val json = body.optJSONObject("response_format")?.optString("type") == "json_object"
        val message = JSONObject().put("role", "assistant").put("content", reply(last?.optString("content").orEmpty(), json))
        return StandIns.Response(200, JSONObject()
            .put("id", "chatcmpl-standin").put("object", "chat.completion").put("model", body.getString("model"))
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message).put("finish_reason", "stop")))
            .toString())
    }

    private fun gemini(req: StandIns.Request): StandIns.Response {
        val model = Regex("^/v1beta/models/([^/:]+):generateContent$").find(req.path)?.groupValues?.get(1)
        if (req.method != "POST" || model == null) return error(404, "Not found: ${req.path}") { put("status", "NOT_FOUND") }
        val key = req.query["key"].orEmpty()
        if (!key.startsWith("AIza")) return error(400, "API key not valid. Please pass a valid API key.") { put("status", "INVALID_ARGUMENT") }
        val body = JSONObject(req.body)
        val contents = body.optJSONArray("contents")
        if (contents == null || contents.length() == 0) return error(400, "* GenerateContentRequest.contents: contents is not specified") { put("status", "INVALID_ARGUMENT") }
        val last = (contents.length() - 1 downTo 0).map { contents.getJSONObject(it) }.firstOrNull { it.optString("role", "user") == "user" }
        val text = last?.optJSONArray("parts")?.let { parts -> (0 until parts.length()).joinToString("\n") { parts.getJSONObject(it).optString("text") } }
        val json = body.optJSONObject("generationConfig")?.optString("responseMimeType") == "application/json"
        val content = JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", reply(text.orEmpty(), json))))
        return StandIns.Response(200, JSONObject()
            .put("candidates", JSONArray().put(JSONObject().put("content", content).put("finishReason", "STOP").put("index", 0)))
            .put("modelVersion", model)
            .toString())
    }

    private fun anthropic(req: StandIns.Request): StandIns.Response {
        fun fail(status: Int, type: String, message: String) = StandIns.Response(status,
            JSONObject().put("type", "error").put("error", JSONObject().put("type", type).put("message", message)).toString())
        if (req.method != "POST" || req.path != "/v1/messages") return fail(404, "not_found_error", "Not found")
        val key = req.headers["x-api-key"].orEmpty()
        if (!key.startsWith("sk-ant-")) return fail(401, "authentication_error", "invalid x-api-key")
        if (req.headers["anthropic-version"].isNullOrBlank()) return fail(400, "invalid_request_error", "anthropic-version: header is required")
        val body = JSONObject(req.body)
        val messages = body.optJSONArray("messages")
        if (!body.has("model") || !body.has("max_tokens") || messages == null || messages.length() == 0 ||
            messages.getJSONObject(0).optString("role") != "user") {
            return fail(400, "invalid_request_error", "model, max_tokens and messages (first one from the user) are required")
        }
        val last = messages.getJSONObject(messages.length() - 1).optString("content")
        return StandIns.Response(200, JSONObject()
            .put("id", "msg_standin").put("type", "message").put("role", "assistant").put("model", body.getString("model"))
            .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", reply(last, false))))
            .put("stop_reason", "end_turn")
            .toString())
    }
}
