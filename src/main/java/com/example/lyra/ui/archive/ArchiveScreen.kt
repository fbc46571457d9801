package com.example.lyra.ui.archive

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.lyra.data.models.BriefingRecord
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraBackground
import com.example.lyra.theme.lyraBorder
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSurface
import com.example.lyra.theme.lyraTextPrimary
import com.example.lyra.theme.lyraTextSecondary

// Past briefings, newest first; tapping one opens (or closes) its full text.
@Composable
fun ArchiveScreen(
    briefings: List<BriefingRecord>,
    modifier: Modifier = Modifier
) {
    var openId by remember { mutableStateOf<Long?>(null) }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(lyraBackground)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "BRIEFING ARCHIVE",
            style = MaterialTheme.typography.titleLarge.copy(color = lyraPrimaryGold, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
        )
        if (briefings.isEmpty()) Text("No briefings archived yet.", color = lyraTextSecondary, fontSize = 12.sp)
        briefings.sortedByDescending { it.id }.forEach { record ->
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, lyraBorder, RoundedCornerShape(8.dp))
                    .clickable { openId = if (openId == record.id) null else record.id },
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = lyraSurface)
            ) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(record.timestamp, color = lyraTextSecondary, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    Text(record.precedence, color = lyraAlertRed, fontWeight = FontWeight.Black, fontSize = 11.sp)
                    Text(record.bluf, color = lyraTextPrimary, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    if (openId == record.id) {
                        Text(record.fullText, color = lyraTextPrimary, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }
}
