package com.example.lyra.voice

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Speaks text through Android's TextToSpeech in the active persona's style, rate and pitch.
 * Text asked for before the engine is ready is held and spoken once it initializes.
 */
class LyraVoiceManager(
    app: Context,
    private val prefs: VoicePreferences,
    private val scope: CoroutineScope
) : TextToSpeech.OnInitListener {

    private val _voiceSettings = MutableStateFlow(prefs.loadSettings())
    val voiceSettings: StateFlow<VoiceSettings> = _voiceSettings.asStateFlow()

    private val _isSpeaking = MutableStateFlow(false)
    val isSpeaking: StateFlow<Boolean> = _isSpeaking.asStateFlow()

    private var isReady = false
    private val pending = mutableListOf<() -> Unit>()
    private var chime: ToneGenerator? = null
    private val tts = TextToSpeech(app, this)

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            Log.e(TAG, "TextToSpeech initialization failed: $status")
            return
        }
        tts.language = Locale.US
        // Progress callbacks arrive off the main thread; the state is updated in the caller's scope.
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) { scope.launch { _isSpeaking.value = true } }
            override fun onDone(utteranceId: String?) { scope.launch { _isSpeaking.value = false } }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) { scope.launch { _isSpeaking.value = false } }
        })
        isReady = true
        pending.forEach { it() }
        pending.clear()
    }

    fun updateSettings(settings: VoiceSettings) {
        prefs.saveSettings(settings)
        _voiceSettings.value = settings
    }

    /**
     * Alerts are queued behind what is already being said; anything else replaces it. Nothing is
     * spoken while voice is disabled unless [force] is set (the settings test does so).
     */
    fun speak(
        text: String,
        isAlert: Boolean = false,
        overridePersona: VoicePersona? = null,
        force: Boolean = false
    ) {
        val settings = _voiceSettings.value
        if (!settings.isEnabled && !force) return
        val persona = overridePersona ?: settings.persona
        val spoken = VoiceSanitizer.formatForSpeech(text, persona, isAlert, settings.customSiderealAlertPrefix)
        if (spoken.isBlank()) return
        if (!isReady) {
            pending.add { speak(text, isAlert, overridePersona, force) }
            return
        }
        tts.setSpeechRate(settings.speechRate)
        tts.setPitch(settings.speechPitch)
        var queueMode = if (isAlert) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH
        if (settings.playIntroChime) {
            val tone = chime ?: ToneGenerator(AudioManager.STREAM_MUSIC, 80).also { chime = it }
            tone.startTone(ToneGenerator.TONE_PROP_ACK, 200)
            // A short pause lets the chime finish before the voice starts.
            tts.playSilentUtterance(300L, queueMode, null)
            queueMode = TextToSpeech.QUEUE_ADD
        }
        tts.speak(spoken, queueMode, null, "lyra_${System.currentTimeMillis()}")
    }

    fun stop() {
        pending.clear()
        tts.stop()
        _isSpeaking.value = false
    }

    fun testVoice() {
        speak("Voice systems online. Narration test complete.", isAlert = false, force = true)
    }

    fun destroy() {
        stop()
        tts.shutdown()
        chime?.release()
        chime = null
    }

    companion object {
        private const val TAG = "LyraVoiceManager"
    }
}
