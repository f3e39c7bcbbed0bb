/*
 * Holds one immutable snapshot of all user settings, built by SettingsRepo from stored preferences
 * with defaults filled in.
 */
package com.brinelin.marco.settings

data class MarcoSettings(
    val listening: Boolean,
    val phraseEnabled: Boolean,
    val whistleEnabled: Boolean,
    val sensitivity: Float,
    val alarmRamp: Boolean,
    val alarmOverrideSilent: Boolean,
    val alarmFlash: Boolean,
    val stopButton: Boolean,
    val stopVolume: Boolean,
    val stopSecondSound: Boolean
)
