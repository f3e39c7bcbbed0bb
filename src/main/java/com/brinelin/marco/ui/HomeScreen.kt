/*
 * Builds the main screen once the settings flow has emitted. It hands a SettingsRepo, a coroutine
 * scope and a State holding the latest settings to section composables, which write changes back.
 * It also owns the permission launchers, which dialog kind is open and the test-alarm state.
 * Closing the record dialog recounts the takes and sends the service a new start command, so the
 * new takes get compiled.
 */
package com.brinelin.marco.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinelin.marco.R
import com.brinelin.marco.audio.TemplateStore
import com.brinelin.marco.service.ListenerService
import com.brinelin.marco.settings.MarcoSettings
import com.brinelin.marco.settings.SettingsRepo
import kotlinx.coroutines.launch

/** The main screen: one scrolling column that joins every section. */
@Composable
internal fun HomeScreen() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that each composition keeps a single repo and store.
    val repo = remember { SettingsRepo(ctx) }
    val store = remember { TemplateStore(ctx) }
    // This is null until the DataStore first emits. rememberUpdatedState below then keeps one
    // State whose value follows each emission, so the lambdas handed to the sections read the
    // current settings.
    val loaded by repo.flow.collectAsState(initial = null as MarcoSettings?)
    // Nothing is shown until the settings have been read once.
    val settings = rememberUpdatedState(loaded ?: return)

    // The result callback is empty, so the screen does not react to grants or denials.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    val requestPermissions: () -> Unit = remember(permissions) {
        {
            permissions.launch(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    arrayOf(Manifest.permission.RECORD_AUDIO)
                }
            )
        }
    }
    // Asks for the camera for the torch strobe; the result is ignored.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Null means no dialog is open; a Kind opens RecordDialog for that kind.
    val showRecordingDialog = remember { mutableStateOf<TemplateStore.Kind?>(null) }
    // Reflects only this button's own presses and resets when the composition is recreated.
    val testAlarmActive = remember { mutableStateOf(false) }
    // Counted again whenever the record dialog opens or closes.
    val phraseCount = remember(showRecordingDialog.value) { store.count(TemplateStore.Kind.PHRASE) }
    // Because both counts are keyed on the dialog state, closing the dialog recounts the saved
    // takes.
    val whistleCount = remember(showRecordingDialog.value) { store.count(TemplateStore.Kind.WHISTLE) }

    MaterialTheme(colorScheme = darkColorScheme(primary = marcoAccent, onPrimary = marcoBg, background = marcoBg)) {
        Column(
            Modifier.fillMaxSize().background(marcoBg).verticalScroll(rememberScrollState()).padding(20.dp)
        ) {
            Text(stringResource(R.string.app_name), color = marcoText, fontSize = 34.sp, fontWeight = FontWeight.Medium)
            Text(stringResource(R.string.tagline), color = marcoDim, fontSize = 15.sp)
            ListeningToggle(scope, repo, requestPermissions, ctx, settings)
            Heading("Listen for")
            ListenerSection(scope, repo, store, requestPermissions, settings, phraseCount, whistleCount, showRecordingDialog)
            Heading("Sensitivity")
            // Each value change launches its own save, so a drag sends many writes.
            Slider(
                value = settings.value.sensitivity,
                onValueChange = { v -> scope.launch { setSensitivity(repo, v) } },
                valueRange = 0f..1f,
            )
            Heading("Alarm")
            AlarmToggles(scope, repo, { camera.launch(Manifest.permission.CAMERA) }, settings)
            Heading("Stop alarm by")
            HomeScreenSettingsColumn(scope, repo, settings)
            // The label and the action flip together: the first press rings a test alarm and the
            // next asks the service to stop it.
            Button(
                onClick = {
                    if (testAlarmActive.value) ListenerService.requestStopAlarm(ctx) else ListenerService.ringTestAlarm(ctx)
                    testAlarmActive.value = !testAlarmActive.value
                },
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
            ) { TestAlarmButtonLabel(testAlarmActive) }
        }
        // Setting the value back to null in the callback closes the dialog and changes the key of
        // the take counts.
        showRecordingDialog.value?.let { kind ->
            RecordDialog(kind) {
                showRecordingDialog.value = null
                // A running service compiles the new takes on its next start command.
                if (settings.value.listening) ListenerService.start(ctx)
            }
        }
    }
}

/**
 * A section title in the accent colour, with 24 dp above to separate sections.
 */
@Composable
private fun Heading(text: String) {
    Text(text, color = marcoAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 24.dp, bottom = 4.dp))
}
