package com.example.lyra.ui.briefing

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import com.example.lyra.theme.lyraAlertRed
import com.example.lyra.theme.lyraPrimaryGold
import com.example.lyra.theme.lyraSecondaryCyan

/**
 * Turns the report text into styled annotated text, choosing each line's
 * style from the marker it starts with.
 */
private fun buildReportAnnotatedString(text: String): androidx.compose.ui.text.AnnotatedString {
    return androidx.compose.ui.text.buildAnnotatedString {
        // lines() splits on \n, \r\n and \r, so input with \r\n comes out with bare \n separators.
        val lines = text.lines()
        lines.forEachIndexed { index, line ->
            when {
                // Order matters because the first matching branch wins; this arrow-framed heading
                // is tested before every other marker.
                line.startsWith("--->") && line.endsWith("<---") -> {
                    withStyle(SpanStyle(color = lyraPrimaryGold, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp)) {
                        append(line)
                    }
                }
                line.startsWith("//REPORT//") -> {
                    withStyle(SpanStyle(color = lyraSecondaryCyan, fontWeight = FontWeight.Bold)) {
                        append(line)
                    }
                }
                // Exact match, unlike the REPORT prefix, so trailing text makes this a plain line.
                line == "//ROUTINE//" -> {
                    withStyle(SpanStyle(color = lyraSecondaryCyan, fontWeight = FontWeight.Medium)) {
                        append(line)
                    }
                }
                line == "//FLASH//" || line == "//IMMEDIATE//" -> {
                    withStyle(SpanStyle(color = lyraAlertRed, fontWeight = FontWeight.Black)) {
                        append(line)
                    }
                }
                // The prefix and the rest get separate spans so only the marker is gold and bold;
                // an empty remainder appends an empty string.
                line.startsWith("//BLUF:") -> {
                    withStyle(SpanStyle(color = lyraPrimaryGold, fontWeight = FontWeight.ExtraBold)) {
                        append("//BLUF:")
                    }
                    withStyle(SpanStyle(color = Color(0xFFF0F6FC))) {
                        append(line.removePrefix("//BLUF:"))
                    }
                }
                line.startsWith("-------BEGIN TEARLINE-------") || line.startsWith("-------END TEARLINE-------") -> {
                    withStyle(SpanStyle(color = Color(0xFF6E7681), fontWeight = FontWeight.Bold, letterSpacing = 1.sp)) {
                        append(line)
                    }
                }
                // These headings match by prefix, so text after them, such as a name or a count,
                // shares the heading style.
                line.startsWith("NEXT BIRTHDAY") ||
                line.startsWith("TODAY:") ||
                line.startsWith("THIS WEEK") ||
                line.startsWith("BEYOND THIS WEEK") ||
                line.startsWith("NEXT 30 DAYS:") -> {
                    withStyle(SpanStyle(color = Color(0xFF79C0FF), fontWeight = FontWeight.Bold)) {
                        append(line)
                    }
                }
                line.startsWith("ANALYST COMMENTS:") -> {
                    withStyle(SpanStyle(color = Color(0xFFD29922), fontWeight = FontWeight.Bold)) {
                        append("ANALYST COMMENTS:")
                    }
                    withStyle(SpanStyle(color = Color(0xFF9CA3AF))) {
                        append(line.removePrefix("ANALYST COMMENTS:"))
                    }
                }
                // Must stay a separate branch: ">ANALYST COMMENTS:" does not start with "ANALYST
                // COMMENTS:", so the branch above never catches it.
                line.startsWith(">ANALYST COMMENTS:") -> {
                    withStyle(SpanStyle(color = lyraPrimaryGold, fontWeight = FontWeight.Bold)) {
                        append(">ANALYST COMMENTS:")
                    }
                    withStyle(SpanStyle(color = Color(0xFFD1D5DB))) {
                        append(line.removePrefix(">ANALYST COMMENTS:"))
                    }
                }
                // Checked after every marker branch, so a line like "-->ANALYST COMMENTS: x" never
                // reaches here; "-" alone with no colon falls through to plain text.
                line.startsWith("-") && line.contains(":") -> {
                    // Bullet points
                    val colonIndex = line.indexOf(':')
                    val label = line.substring(0, colonIndex + 1)
                    val value = line.substring(colonIndex + 1)
                    withStyle(SpanStyle(color = Color(0xFF79C0FF), fontWeight = FontWeight.Bold)) {
                        append(label)
                    }
                    withStyle(SpanStyle(color = Color(0xFFF0F6FC))) {
                        append(value)
                    }
                }
                else -> {
                    withStyle(SpanStyle(color = Color(0xFFF0F6FC))) {
                        append(line)
                    }
                }
            }
            // Retain newline except for the very last line to preserve exact spacing without double breaks
            if (index < lines.size - 1) {
                append("\n")
            }
        }
    }
}
