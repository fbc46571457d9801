package com.example.lyra.voice

object VoiceSanitizer {
    // Regex definitions for markdown artifacts and web links
    private val MARKDOWN_LINK_REGEX = Regex("""\[([^\]]+)\]\([^)]+\)""") // handles [Label](URL)
    private val URL_REGEX = Regex("""https?://\S+""") // handles raw links
    private val CODE_BLOCK_REGEX = Regex("""```[\s\S]*?```""") // handles markdown code blocks
    private val INLINE_CODE_REGEX = Regex("""`([^`]+)`""") // handles inline code spans
    private val HEADER_REGEX = Regex("""^#{1,6}\s+""", RegexOption.MULTILINE) // handles markdown headers
    private val DECORATIVE_DIVIDER_REGEX = Regex("""[-=]{3,}""") // decorative lines
    /**
     * The second branch needs a leading "<", so plain runs of "-" or "=", such as the hyphen in
     * words like "Time-sensitive", are kept.
     */
    private val ARROW_REGEX = Regex("""[-=]+>[|<]?|<[|<]?[-=]+""") // flow connectors like -=-> or <-=-

    /**
     * Sanitizes markdown, URLs, and symbols so text-to-speech
     * can recite them naturally.
     */
    fun sanitizeText(rawText: String): String {
        // Code blocks go first so backticks inside them are never read as inline code; the
        // inline-code pass then keeps the span's text.
        val withoutCodeBlocks = CODE_BLOCK_REGEX.replace(rawText, "")
        val withoutInlineCode = INLINE_CODE_REGEX.replace(withoutCodeBlocks, "$1")
        val withoutMarkdownLinks = MARKDOWN_LINK_REGEX.replace(withoutInlineCode, "$1")
        val withoutRawUrls = URL_REGEX.replace(withoutMarkdownLinks, "")
        val withoutHeaders = HEADER_REGEX.replace(withoutRawUrls, "")
        // Three or more "-" or "=" in a row are dropped wherever they appear, not only on lines by
        // themselves.
        val withoutDividers = DECORATIVE_DIVIDER_REGEX.replace(withoutHeaders, "")
        val withoutArrows = ARROW_REGEX.replace(withoutDividers, "")
        
        // Remove heavy formatting artifacts
        var cleaned = withoutArrows
            .replace("**", "")
            .replace("__", "")
            .replace("~~", "")
            .replace("*", "") // can strip single asterisk list markers

        // Strip leading whitespace and common markdown list/quote prefixes at the start of lines
        cleaned = cleaned.lines().joinToString("\n") { line ->
            line.trimStart()
                .removePrefix("- ")
                .removePrefix("* ")
                .removePrefix("• ")
                .removePrefix("> ")
                .trim()
        }

        // Expand abbreviations and units of measure for pronunciation
        cleaned = expandAbbreviations(cleaned)

        // Convert multiple newlines or paragraphs into beat/pause periods for TTS clarity
        cleaned = cleaned.replace(Regex("""\n{2,}"""), ". ").replace("\n", ". ")
        
        // Strip excessive spaces
        cleaned = cleaned.replace(Regex("""\s{2,}"""), " ").trim()

        return cleaned
    }

    /**
     * Substitutes briefing, weather and speed abbreviations with their
     * spelled-out forms for text-to-speech.
     */
    private fun expandAbbreviations(input: String): String {
        var s = input
        
        // Briefing & Standard Abbreviations
        s = Regex("""\bBLUF\b""", RegexOption.IGNORE_CASE).replace(s, "Bottom Line Up Front")
        
        // Weather & Speed Measurements
        s = Regex("""\bmph\b""", RegexOption.IGNORE_CASE).replace(s, "miles per hour")
        // The trailing \b needs a word character after "h", so "km/h" followed by a space or end
        // of text still matches.
        s = Regex("""\bkm/h\b""", RegexOption.IGNORE_CASE).replace(s, "kilometers per hour")
        s = Regex("""\bhPa\b""", RegexOption.IGNORE_CASE).replace(s, "hectopascals")
        s = Regex("""\binHg\b""", RegexOption.IGNORE_CASE).replace(s, "inches of mercury")
        s = Regex("""\bkt\b""", RegexOption.IGNORE_CASE).replace(s, "knots")
        // The leading space keeps "72°F" from becoming "72degrees"; any doubled space is collapsed
        // later in sanitizeText.
        s = s.replace("°F", " degrees Fahrenheit")
        s = s.replace("°C", " degrees Celsius")
        
        // Contextual Abbreviations
        s = Regex("""(?<=\s|^)w/(?=\s|$)""", RegexOption.IGNORE_CASE).replace(s, "with")
        s = Regex("""(?<=\s|^)approx\.(?=\s|$)""", RegexOption.IGNORE_CASE).replace(s, "approximately")
        s = Regex("""(?<=\s|^)etc\.(?=\s|$)""", RegexOption.IGNORE_CASE).replace(s, "etcetera")
        
        return s
    }

    /**
     * Format the text based on the active Voice Persona style and context.
     */
    fun formatForSpeech(
        rawText: String,
        persona: VoicePersona,
        isAlert: Boolean = false,
        alertPrefix: String = ""
    ): String {
        val clean = sanitizeText(rawText)
        // Text that is empty after sanitizing yields "" with no persona prefix, so callers never
        // speak a lone prefix.
        if (clean.isBlank()) return ""

        return when (persona) {
            VoicePersona.PORTAL_ANNOUNCER -> {
                if (isAlert) {
                    // A blank custom prefix falls back to the persona's built-in alert wording;
                    // SYSTEM_DEFAULT has no fallback and speaks the text bare.
                    val prefix = if (alertPrefix.isNotBlank()) alertPrefix.trim() else "Attention, test subject. Time-sensitive Sidereal event detected:"
                    "$prefix $clean"
                } else {
                    // Try to detect if this is the BLUF and prefix it appropriately
                    if (clean.startsWith("Bottom Line Up Front", ignoreCase = true)) {
                        "Attention, facility operator. $clean"
                    } else if (clean.startsWith("Attention", ignoreCase = true) || clean.startsWith("Good morning", ignoreCase = true)) {
                        clean
                    } else {
                        "Facility announcement: $clean"
                    }
                }
            }
            VoicePersona.TACTICAL_AI -> {
                if (isAlert) {
                    val prefix = if (alertPrefix.isNotBlank()) alertPrefix.trim() else "Tactical alert:"
                    "$prefix $clean"
                } else {
                    clean
                }
            }
            VoicePersona.SYSTEM_DEFAULT -> {
                if (isAlert && alertPrefix.isNotBlank()) {
                    "${alertPrefix.trim()} $clean"
                } else {
                    clean
                }
            }
        }
    }
}
