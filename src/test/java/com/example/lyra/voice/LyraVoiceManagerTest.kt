package com.example.lyra.voice

import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class LyraVoiceManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun manager(settings: VoiceSettings): Pair<LyraVoiceManager, ShadowTextToSpeech> {
        VoicePreferences(app).saveSettings(settings)
        val voice = LyraVoiceManager(app, VoicePreferences(app), CoroutineScope(Dispatchers.Unconfined))
        return voice to shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    }

    @Test
    fun sanitizedTextPerPersonaReachesTextToSpeech() {
        val (voice, tts) = manager(VoiceSettings(isEnabled = true, playIntroChime = false, speechPitch = 0.85f, speechRate = 1.2f))
        // Asked before the engine is ready: held, then spoken on init.
        voice.speak("## BLUF: Rain **heavy** near [radar](https://x.test/r) at 10 mph")
        assertNull(tts.lastSpokenText)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("Attention, facility operator. Bottom Line Up Front: Rain heavy near radar at 10 miles per hour", tts.lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        val params = TextToSpeech::class.java.getDeclaredField("mParams").apply { isAccessible = true }
            .get(ShadowTextToSpeech.getLastTextToSpeechInstance()) as Bundle
        assertEquals(120, params.getInt("rate"))
        assertEquals(85, params.getInt("pitch"))

        voice.speak("Tornado warning", isAlert = true, overridePersona = VoicePersona.TACTICAL_AI)
        assertEquals("Attention. Time-sensitive Sidereal alert: Tornado warning", tts.lastSpokenText)
        assertEquals(TextToSpeech.QUEUE_ADD, tts.queueMode)

        voice.speak("> Plain *note*", overridePersona = VoicePersona.SYSTEM_DEFAULT)
        assertEquals("Plain note", tts.lastSpokenText)
        // Minus signs and hyphens are read; only arrows go.
        voice.speak("Low -5°F on 2026-12-15 <-- cold-air front -> east", overridePersona = VoicePersona.SYSTEM_DEFAULT)
        assertEquals("Low -5 degrees Fahrenheit on 2026-12-15 cold-air front east", tts.lastSpokenText)

        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(voice.isSpeaking.value)
        voice.stop()
        assertTrue(tts.isStopped)
        assertFalse(voice.isSpeaking.value)
    }

    @Test
    fun disabledVoiceSpeaksOnlyWhenForcedAndSettingsPersist() {
        val (voice, tts) = manager(VoiceSettings(isEnabled = false, persona = VoicePersona.TACTICAL_AI))
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        voice.speak("Status nominal")
        assertNull(tts.lastSpokenText)
        voice.testVoice()
        assertEquals("Voice systems online. Narration test complete.", tts.lastSpokenText)
        // The intro chime plays before the voice, which then queues behind a short pause.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        assertEquals(TextToSpeech.QUEUE_ADD, tts.queueMode)

        val enabled = voice.voiceSettings.value.copy(isEnabled = true, persona = VoicePersona.SYSTEM_DEFAULT)
        voice.updateSettings(enabled)
        assertEquals(enabled, voice.voiceSettings.value)
        assertEquals(enabled, VoicePreferences(app).loadSettings())
        voice.speak("Status nominal")
        assertEquals("Status nominal", tts.lastSpokenText)

        voice.destroy()
        assertTrue(tts.isShutdown)
    }
}
