/*
 * Reads and writes user settings through the context's Preferences DataStore. It turns stored
 * values into MarcoSettings and changes one key per write.
 */
package com.brinelin.marco.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepo(private val ctx: Context) {
    /**
     * Emits a new snapshot whenever the store changes. Unset keys get defaults: listening and
     * second-sound stopping start off, sensitivity starts at 0.5, and the other switches start on.
     */
    val flow: Flow<MarcoSettings> = ctx.dataStore.data.map { p ->
        MarcoSettings(
            listening          = p[Keys.LISTENING] ?: false,
            phraseEnabled      = p[Keys.PHRASE_ENABLED] ?: true,
            whistleEnabled     = p[Keys.WHISTLE_ENABLED] ?: true,
            sensitivity        = p[Keys.SENSITIVITY] ?: 0.5f,
            alarmRamp          = p[Keys.ALARM_RAMP] ?: true,
            alarmOverrideSilent = p[Keys.ALARM_OVERRIDE_SILENT] ?: true,
            alarmFlash         = p[Keys.ALARM_FLASH] ?: true,
            stopButton         = p[Keys.STOP_BUTTON] ?: true,
            stopVolume         = p[Keys.STOP_VOLUME] ?: true,
            stopSecondSound    = p[Keys.STOP_SECOND_SOUND] ?: false
        )
    }

    /**
     * Each call is its own DataStore edit and suspends until the value is saved.
     */
    suspend fun setBool(key: androidx.datastore.preferences.core.Preferences.Key<Boolean>, v: Boolean) {
        ctx.dataStore.edit { it[key] = v }
    }
    suspend fun setFloat(key: androidx.datastore.preferences.core.Preferences.Key<Float>, v: Float) {
        ctx.dataStore.edit { it[key] = v }
    }
}
