/*
 * Shows the on/off switch for listening, with a subtitle that follows the stored listening flag.
 * Each toggle launches a coroutine in the given scope that first saves the new value through the
 * repository, then starts or stops the listener service. Turning it on also asks for permissions
 * and prompts for a battery exemption.
 */
package com.brinelin.marco.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.brinelin.marco.service.ListenerService
import com.brinelin.marco.settings.Keys
import com.brinelin.marco.settings.MarcoSettings
import com.brinelin.marco.settings.SettingsRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ListeningToggle(
    scope: CoroutineScope,
    repo: SettingsRepo,
    requestPermissions: () -> Unit,
    ctx: Context,
    settings: State<MarcoSettings>,
) {
    // Both the switch position and the subtitle read the saved setting, so they change once the
    // repository write shows up in settings, not on tap.
    ToggleRow(
        title = "Listening",
        subtitle = if (settings.value.listening) "Active — background service running" else "Marco is off",
        checked = settings.value.listening,
        onToggle = remember(scope, repo, requestPermissions, ctx) {
            { on: Boolean ->
                scope.launch {
                    repo.setBool(Keys.LISTENING, on)
                    if (on) {
                        // requestPermissions is a plain, non-suspending call, so the service start
                        // on the next line does not wait for it.
                        requestPermissions()
                        ListenerService.start(ctx)
                        promptBatteryExemption(ctx)
                    } else {
                        ListenerService.stop(ctx)
                    }
                }
            }
        },
    )
}
