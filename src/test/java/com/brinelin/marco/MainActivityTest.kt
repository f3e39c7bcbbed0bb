/*
 * Robolectric Compose tests that drive MainActivity through the splash and the home screen. They
 * check each control's effect on the saved DataStore settings, on started and stopped services,
 * and on requested permissions and activities. Each test class instance clears the settings and
 * grants the mic permission before the activity runs. Saves finish on coroutines, so checks poll
 * the stored settings with timeouts instead of reading them once.
 */
package com.brinelin.marco

import android.Manifest
import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.brinelin.marco.audio.TemplateStore
import com.brinelin.marco.service.ListenerService
import com.brinelin.marco.settings.MarcoSettings
import com.brinelin.marco.settings.SettingsRepo
import com.brinelin.marco.settings.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Clearing the store makes every test start from the default settings.
     */
    init {
        runBlocking { app.dataStore.edit { it.clear() } }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The home column scrolls, so the node is scrolled into view before it is used.
     */
    private fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text).performScrollTo()

    /**
     * Reads the DataStore directly, blocking the calling thread, rather than going through the UI.
     */
    private fun settings(): MarcoSettings = runBlocking { SettingsRepo(app).flow.first() }

    /** Waits until the saved settings satisfy [done]. */
    private fun saved(done: (MarcoSettings) -> Boolean) = compose.waitUntil(5000) { done(settings()) }

    /**
     * The "Listening" toggle appears only on the home screen, so this waits out the 1.5 s splash.
     */
    private fun home() = compose.waitUntil(5000) { compose.onAllNodesWithText("Listening").fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsSplashThenHome() {
        // The tagline is present while "Listening" is not, which shows that the splash is up.
        compose.onNodeWithText("Say the word. Your phone answers.").assertExists()
        compose.onNodeWithText("Listening").assertDoesNotExist()
        home()
        compose.onNodeWithText("Stop alarm by").assertExists()
    }

    @Test
    fun listeningToggleSavesTheFlagAndStartsOrStopsTheService() {
        home()
        node("Listening").performClick()
        saved { it.listening }
        // The toggle's coroutine may resume off the test thread: wait for its last step.
        val started = mutableListOf<String?>()
        compose.waitUntil(5000) {
            // Each poll drains every activity started so far into the list, so the
            // battery-exemption request is found even when other activities were started before
            // it.
            generateSequence { shadowOf(compose.activity).nextStartedActivity }.mapTo(started) { it.action }
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in started
        }
        assertEquals(ListenerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // The first permission in the last request is the microphone.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions[0])

        node("Listening").performClick()
        saved { !it.listening }
        // Turning listening off must stop ListenerService.
        compose.waitUntil(5000) { shadowOf(app).nextStoppedService?.component?.className == ListenerService::class.java.name }
    }

    @Test
    fun recordsThreeTakesOfThePhraseAndTheWhistle() {
        // Each repeat is 0.3 s at 300 Hz, 0.3 s at 600 Hz and 1 s of silence, 1.6 s in all. Six
        // repeats give 9.6 s of signal, one for each of the six takes.
        Signals.Mic((Signals.tune(300.0, 600.0) + Signals.silence(1.0)).let { it + it + it + it + it + it })
        home()
        for ((button, kind) in listOf("Record phrase" to TemplateStore.Kind.PHRASE, "Record whistle" to TemplateStore.Kind.WHISTLE)) {
            node(button).performClick()
            // The dialog's buttons read Start for the first take and Next take for the other two.
            for (take in listOf("Start", "Next take", "Next take")) {
                compose.waitUntil(10000) { compose.onAllNodesWithText(take).fetchSemanticsNodes().isNotEmpty() }
                compose.onNodeWithText(take).performClick()
                // Past the dialog's 2.1 s countdown.
                compose.mainClock.advanceTimeBy(2500)
            }
            compose.waitUntil(10000) { compose.onAllNodesWithText("Done").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Done").performClick()
            // Each kind must end with exactly three stored takes.
            assertEquals(3, TemplateStore(app).count(kind))
        }
        compose.onAllNodesWithText("3/3 takes recorded").assertCountEquals(2)
    }

    @Test
    fun switchesAndSliderSaveTheirSettings() {
        home()
        // Each predicate holds once its switch has flipped from the default. Second sound is the
        // one expected to go from off to on.
        val switches = listOf<Pair<String, (MarcoSettings) -> Boolean>>(
            "Spoken phrase" to { !it.phraseEnabled },
            "Custom whistle" to { !it.whistleEnabled },
            "Soft start, ramp up" to { !it.alarmRamp },
            "Override silent / vibrate" to { !it.alarmOverrideSilent },
            "Flash screen + flashlight" to { !it.alarmFlash },
            "On-screen button" to { !it.stopButton },
            "Volume button press" to { !it.stopVolume },
            "Second sound" to { it.stopSecondSound },
        )
        for ((title, flipped) in switches) {
            node(title).performClick()
            saved(flipped)
        }
        // The slider is the only node that exposes SetProgress.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        saved { it.sensitivity == 0.8f }
    }

    @Test
    fun testAlarmButtonRingsAndStopsTheTestAlarm() {
        home()
        // The label switches to "Stop test" after ringing and back to "Test alarm" after the stop
        // request.
        node("Test alarm").performClick()
        assertEquals("com.brinelin.marco.TEST_ALARM", shadowOf(app).nextStartedService.action)
        node("Stop test").performClick()
        assertEquals("com.brinelin.marco.STOP_ALARM", shadowOf(app).nextStartedService.action)
        node("Test alarm").assertExists()
    }
}
