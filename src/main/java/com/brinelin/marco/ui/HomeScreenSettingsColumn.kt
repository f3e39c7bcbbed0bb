/*
 * Shows three stacked on/off rows for stop-related settings, separated by dividers. Each row reads
 * its checked value from the current MarcoSettings in state and writes a change back through
 * SettingsRepo.setBool, launched on the caller's scope. The handlers never change state
 * themselves, so a row shows whatever state currently holds.
 */
package com.brinelin.marco.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.brinelin.marco.settings.Keys
import com.brinelin.marco.settings.MarcoSettings
import com.brinelin.marco.settings.SettingsRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun HomeScreenSettingsColumn(
    scope: CoroutineScope,
    repo: SettingsRepo,
    state: State<MarcoSettings>,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // remember keyed on scope and repo keeps one lambda across recompositions, so ToggleRow
        // gets a stable callback until either dependency changes. Each tap launches its own
        // independent coroutine, so quick repeated taps can issue several writes.
        val onStopButton: (Boolean) -> Unit = remember(scope, repo) {
            { v -> scope.launch { repo.setBool(Keys.STOP_BUTTON, v) } }
        }
        ToggleRow(
            title = "On-screen button",
            subtitle = null,
            checked = state.value.stopButton,
            onToggle = onStopButton
        )
        Divider()
        val onVolume: (Boolean) -> Unit = remember(scope, repo) {
            { v -> scope.launch { repo.setBool(Keys.STOP_VOLUME, v) } }
        }
        ToggleRow(
            title = "Volume button press",
            subtitle = null,
            checked = state.value.stopVolume,
            onToggle = onVolume
        )
        Divider()
        val onStopSecondSound: (Boolean) -> Unit = remember(scope, repo) {
            { v -> scope.launch { repo.setBool(Keys.STOP_SECOND_SOUND, v) } }
        }
        ToggleRow(
            title = "Second sound",
            subtitle = "Off by default — risk of re-trigger",
            checked = state.value.stopSecondSound,
            onToggle = onStopSecondSound
        )
    }
}
