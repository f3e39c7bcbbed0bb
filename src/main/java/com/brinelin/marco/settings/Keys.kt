/*
 * Defines the DataStore preference keys that SettingsRepo reads into MarcoSettings and writes
 * through setBool and setFloat. The string names are what gets stored, so renaming one leaves
 * values saved under the old name unread and falls back to the default.
 */
package com.brinelin.marco.settings

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey

object Keys {
    val LISTENING          = booleanPreferencesKey("listening")
    val PHRASE_ENABLED     = booleanPreferencesKey("phrase_enabled")
    val WHISTLE_ENABLED    = booleanPreferencesKey("whistle_enabled")
    val SENSITIVITY        = floatPreferencesKey("sensitivity")
    val ALARM_RAMP         = booleanPreferencesKey("alarm_ramp")
    val ALARM_OVERRIDE_SILENT = booleanPreferencesKey("alarm_override_silent")
    val ALARM_FLASH        = booleanPreferencesKey("alarm_flash")
    val STOP_BUTTON        = booleanPreferencesKey("stop_button")
    val STOP_VOLUME        = booleanPreferencesKey("stop_volume")
    val STOP_SECOND_SOUND  = booleanPreferencesKey("stop_second_sound")
}
