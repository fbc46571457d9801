package com.example.lyra.ui.ai

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.ai.AiProvider
import com.example.lyra.ai.AiSettings
import com.example.lyra.data.models.AiChatMessage
import com.example.lyra.perigee.PerigeeSnapshot
import com.example.lyra.theme.LyraAlertRed
import com.example.lyra.theme.LyraBorder
import com.example.lyra.theme.LyraPrimaryGold
import com.example.lyra.theme.LyraSecondaryCyan
import com.example.lyra.theme.LyraSurface
import com.example.lyra.theme.LyraTextPrimary
import com.example.lyra.theme.LyraTextSecondary
import org.json.JSONObject

/**
 * The Copilot chat. Sending goes to onSendMessage; the engine runs the actions and the assistant
 * message keeps them in actionsJson, shown here as chips that hand a ParsedAiActionItem to
 * onExecuteAction.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AiAssistantScreen(
    aiChatMessages: List<AiChatMessage>,
    isAiResponding: Boolean,
    aiSettings: AiSettings,
    perigeeSnapshot: PerigeeSnapshot?,
    onSendMessage: (String) -> Unit,
    onClearChat: () -> Unit,
    onExecuteAction: (ParsedAiActionItem) -> Unit,
    modifier: Modifier = Modifier
) {
    var input by remember { mutableStateOf("") }
    // The same test the engine makes before calling a provider.
    val isConfigured = aiSettings.isEnabled && aiSettings.provider != AiProvider.NONE && aiSettings.apiKey.isNotBlank()

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Spacer(modifier = Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "AI COPILOT",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Black, color = LyraPrimaryGold, letterSpacing = 1.sp)
                )
                Text(
                    text = if (isConfigured) "ONLINE · ${aiSettings.provider.displayName} · ${aiSettings.effectiveModel}" else "AI COPILOT NOT CONFIGURED",
                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, color = if (isConfigured) LyraSecondaryCyan else LyraAlertRed)
                )
            }
            OutlinedButton(onClick = onClearChat, shape = RoundedCornerShape(6.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
                Text("CLEAR", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = LyraPrimaryGold)
            }
        }
        if (!isConfigured) {
            Text(
                text = "Enable AI and set a provider and API key in the AI card on the Console tab to use the Copilot.",
                style = MaterialTheme.typography.bodySmall.copy(color = LyraTextSecondary)
            )
        }
        perigeeSnapshot?.let { p ->
            Text(
                text = "CONTEXT ${p.referenceDate} · ${p.allPeople.size} PEOPLE · ${p.allEvents.size} EVENTS · ${p.checklistItems.size} TODOS",
                style = MaterialTheme.typography.labelSmall.copy(color = LyraTextSecondary, letterSpacing = 0.5.sp)
            )
        }
        Spacer(modifier = Modifier.height(8.dp))

        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(aiChatMessages) { message ->
                val isUser = message.sender == "USER"
                val accent = if (isUser) LyraPrimaryGold else LyraSecondaryCyan
                Card(
                    modifier = Modifier.fillMaxWidth().border(1.dp, accent.copy(alpha = 0.4f), RoundedCornerShape(8.dp)),
                    shape = RoundedCornerShape(8.dp),
                    colors = CardDefaults.cardColors(containerColor = LyraSurface)
                ) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(
                            text = (if (isUser) "YOU" else "COPILOT") + if (message.timestamp.isNotBlank()) " · ${message.timestamp}" else "",
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, color = accent, letterSpacing = 0.5.sp)
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(text = message.content, style = MaterialTheme.typography.bodyMedium.copy(color = LyraTextPrimary))
                        if (!isUser) {
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                parseActions(message.actionsJson).forEach { action ->
                                    AssistChip(
                                        onClick = { onExecuteAction(action) },
                                        label = { Text(action.displayText, fontSize = 11.sp, color = LyraPrimaryGold) }
                                    )
                                }
                            }
                        }
                    }
                }
            }
            if (isAiResponding) {
                item {
                    Text("COPILOT IS WORKING…", style = MaterialTheme.typography.labelSmall.copy(color = LyraSecondaryCyan, fontWeight = FontWeight.Bold))
                }
            }
        }

        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Ask the Copilot…", fontSize = 12.sp) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = LyraTextPrimary,
                    unfocusedTextColor = LyraTextPrimary,
                    focusedBorderColor = LyraPrimaryGold,
                    unfocusedBorderColor = LyraBorder
                )
            )
            Spacer(modifier = Modifier.width(8.dp))
            Button(
                onClick = {
                    onSendMessage(input.trim())
                    input = ""
                },
                enabled = !isAiResponding && input.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = LyraPrimaryGold)
            ) {
                Text("SEND", color = Color.Black, fontWeight = FontWeight.Black, fontSize = 11.sp)
            }
        }
    }
}

/**
 * The engine stores {"reply": ..., "actions": [{"type", "title", "date", ...}]}; anything else
 * (no JSON, no actions array) gives no chips.
 */
private fun parseActions(actionsJson: String?): List<ParsedAiActionItem> {
    if (actionsJson.isNullOrBlank()) return emptyList()
    val actions = try {
        JSONObject(actionsJson).optJSONArray("actions")
    } catch (e: Exception) {
        null
    } ?: return emptyList()
    return (0 until actions.length()).mapNotNull { actions.optJSONObject(it) }.map { obj ->
        fun field(key: String): String? = if (obj.has(key) && !obj.isNull(key)) obj.optString(key) else null
        val type = obj.optString("type")
        val title = obj.optString("title")
        val date = field("date")
        val startDate = field("startDate")
        ParsedAiActionItem(
            type = type,
            title = title,
            date = date,
            startDate = startDate,
            endDate = field("endDate"),
            time = field("time"),
            displayText = listOf(type.replace('_', ' '), title, date ?: startDate.orEmpty()).filter { it.isNotBlank() }.joinToString(" · ")
        )
    }
}
