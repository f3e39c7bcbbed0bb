/*
 * Shows three alarm switches in a column, each reading its checked value from the current settings
 * snapshot and saving changes through the repository in a coroutine started on the given scope.
 * Turning the flash switch on also triggers the camera permission request.
 */
package com.brinelin.marco.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.brinelin.marco.settings.Keys
import com.brinelin.marco.settings.MarcoSettings
import com.brinelin.marco.settings.SettingsRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AlarmToggles(
    scope: CoroutineScope,
    repo: SettingsRepo,
    requestCameraPermission: () -> Unit,
    state: State<MarcoSettings>,
) {
    Column {
        // Each change starts its own coroutine, and nothing here waits for or cancels an earlier
        // write.
        ToggleRow(
            title = "Soft start, ramp up",
            subtitle = "Begins quiet, ramps to loud over 5 s",
            checked = state.value.alarmRamp,
        ) { v -> scope.launch { repo.setBool(Keys.ALARM_RAMP, v) } }
        Divider()
        ToggleRow(
            title = "Override silent / vibrate",
            subtitle = "Plays through silent mode",
            checked = state.value.alarmOverrideSilent,
        ) { v -> scope.launch { repo.setBool(Keys.ALARM_OVERRIDE_SILENT, v) } }
        Divider()
        // Because launch returns without waiting, the permission request runs before the write is
        // guaranteed to have finished. Turning the switch off requests nothing.
        ToggleRow(
            title = "Flash screen + flashlight",
            subtitle = "Strobes both displays",
            checked = state.value.alarmFlash,
        ) { v ->
            scope.launch { repo.setBool(Keys.ALARM_FLASH, v) }
            // The flashlight needs camera access once flashing is enabled
            if (v) requestCameraPermission()
        }
    }
}
