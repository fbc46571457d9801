package com.example.lyra.voice

/**
 * How spoken text is shaped and voiced (VoiceSanitizer formats per persona; LyraVoiceManager sets its rate and pitch).
 */
enum class VoicePersona {
    PORTAL_ANNOUNCER,
    TACTICAL_AI,
    SYSTEM_DEFAULT
}
