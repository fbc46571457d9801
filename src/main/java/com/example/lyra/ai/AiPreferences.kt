/*
 * Persists AiSettings in a private SharedPreferences file. loadSettings rebuilds the settings from
 * four keys, using defaults for missing keys, and saveSettings writes all four keys back after
 * trimming the text fields.
 */
package com.example.lyra.ai

import android.content.Context

class AiPreferences(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadSettings(): AiSettings {
        val enabled = prefs.getBoolean(KEY_ENABLED, false)
        val providerName = prefs.getString(KEY_PROVIDER, AiProvider.NONE.name) ?: AiProvider.NONE.name
        // A stored name that matches no AiProvider constant makes valueOf throw, so the provider
        // falls back to NONE instead of failing the load.
        val provider = try {
            AiProvider.valueOf(providerName)
        } catch (e: Exception) {
            AiProvider.NONE
        }
        val apiKey = prefs.getString(KEY_API_KEY, "") ?: ""
        val customModel = prefs.getString(KEY_CUSTOM_MODEL, null)
        
        return AiSettings(
            isEnabled = enabled,
            provider = provider,
            apiKey = apiKey,
            customModel = customModel
        )
    }

    fun saveSettings(settings: AiSettings) {
        // apply() writes to disk asynchronously. Passing a null customModel to putString removes
        // that key, so a later load reads null again.
        prefs.edit()
            .putBoolean(KEY_ENABLED, settings.isEnabled)
            .putString(KEY_PROVIDER, settings.provider.name)
            .putString(KEY_API_KEY, settings.apiKey.trim())
            .putString(KEY_CUSTOM_MODEL, settings.customModel?.trim())
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "lyra_ai_preferences"
        private const val KEY_ENABLED = "ai_enabled"
        private const val KEY_PROVIDER = "ai_provider"
        private const val KEY_API_KEY = "ai_api_key"
        private const val KEY_CUSTOM_MODEL = "ai_custom_model"
    }
}
