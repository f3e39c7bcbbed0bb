/*
 * Lays out the listener settings as a Column of two matching groups, spoken phrase then custom
 * whistle, each a toggle row over a record button, with a divider between them. All persistence
 * and recording work is launched on the caller's scope, and showRecordingDialog is the shared
 * state through which a kind's recording dialog is requested.
 */
package com.brinelin.marco.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment

import com.brinelin.marco.audio.TemplateStore
import com.brinelin.marco.settings.MarcoSettings
import com.brinelin.marco.settings.SettingsRepo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The "what Marco listens for" part of the main screen: an on/off toggle
 * and a record button for the spoken phrase and for the custom whistle.
 * The caption under each toggle shows how many of the three takes exist.
 */
@Composable
internal fun ListenerSection(
    scope: CoroutineScope,
    repo: SettingsRepo,
    store: TemplateStore,
    requestPermissions: () -> Unit,
    settings: State<MarcoSettings>,
    phraseCount: Int,
    whistleCount: Int,
    showRecordingDialog: MutableState<TemplateStore.Kind?>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Spoken phrase row.
        val phraseStatus = if (phraseCount == 0) "Not recorded yet" else "$phraseCount/3 takes recorded"
        // The switch reads settings.value, so it follows the repo-backed State; onToggle only
        // writes through setPhraseEnabled and never flips the switch locally.
        ToggleRow(
            title = "Spoken phrase",
            subtitle = phraseStatus,
            checked = settings.value.phraseEnabled,
            onToggle = { on -> scope.launch { setPhraseEnabled(repo, on) } },
        )
        // With phraseCount 0 the label is "Record phrase"; with 2 it reads "Re-record phrase".
        SecondaryButtonRow(
            label = if (phraseCount == 0) "Record phrase" else "Re-record phrase",
            onClick = {
                requestPermissions()
                scope.launch {
                    try {
                        // requestPermissions returns at once, so clearing starts without waiting
                        // for a grant; the dialog state is passed in for the helper to use.
                        clearPhraseAfterDelay(store, showRecordingDialog)
                    } catch (e: Throwable) {
                        // Any Throwable from clearing, cancellation included, lands here and asks
                        // for the PHRASE dialog.
                        showRecordingDialog.value = TemplateStore.Kind.PHRASE
                    }
                }
            },
        )
        Divider()

        // Custom whistle row.
        val whistleStatus = if (whistleCount == 0) "Not recorded yet" else "$whistleCount/3 takes recorded"
        // Mirrors the phrase group, swapping in whistle settings, setWhistleEnabled and the
        // WHISTLE kind.
        ToggleRow(
            title = "Custom whistle",
            subtitle = whistleStatus,
            checked = settings.value.whistleEnabled,
            onToggle = { on -> scope.launch { setWhistleEnabled(repo, on) } },
        )
        SecondaryButtonRow(
            label = if (whistleCount == 0) "Record whistle" else "Re-record whistle",
            onClick = {
                requestPermissions()
                scope.launch {
                    try {
                        clearWhistleAfterDelay(store, showRecordingDialog)
                    } catch (e: Throwable) {
                        showRecordingDialog.value = TemplateStore.Kind.WHISTLE
                    }
                }
            },
        )
    }
}
