/*
 * Robolectric tests for AlarmActivity, launched with the two stop-option extras. They check that
 * the on-screen button and a volume key each finish the activity and send a start command to
 * ListenerService, and that turning either option off disables it. They also check that a
 * stop-alarm command handled by the real service closes the activity.
 */
package com.brinelin.marco.alarm

import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.brinelin.marco.service.ListenerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlarmActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun launch(stopButton: Boolean = true, stopVolume: Boolean = true): AlarmActivity {
        val intent = Intent(app, AlarmActivity::class.java)
            .putExtra(AlarmActivity.EXTRA_STOP_BUTTON, stopButton)
            .putExtra(AlarmActivity.EXTRA_STOP_VOLUME, stopVolume)
        // setup runs the activity through create, start and resume, so its content is composed.
        return Robolectric.buildActivity(AlarmActivity::class.java, intent).setup().get()
    }

    /**
     * This checks only that ListenerService was the target, not which action it got.
     */
    private fun assertStopRequested() =
        assertEquals(ListenerService::class.java.name, shadowOf(app).nextStartedService.component?.className)

    @Test
    fun stopButtonStopsTheAlarm() {
        val activity = launch()
        compose.onNodeWithText("STOP ALARM").performClick()
        assertTrue(activity.isFinishing)
        assertStopRequested()
    }

    @Test
    fun stopButtonIsLeftOutWhenItsSettingIsOff() {
        launch(stopButton = false)
        compose.onNodeWithText("MARCO").assertExists()
        compose.onNodeWithText("STOP ALARM").assertDoesNotExist()
    }

    @Test
    fun volumeKeyStopsTheAlarmOnlyWhenItsSettingIsOn() {
        val up = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)
        val ignoring = launch(stopVolume = false)
        // The return value is not checked; with the volume option off, the activity must stay
        // open.
        ignoring.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up)
        assertFalse(ignoring.isFinishing)

        val stopping = launch()
        // A true return means the key was consumed rather than changing the volume.
        assertTrue(stopping.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up))
        assertTrue(stopping.isFinishing)
        assertStopRequested()
    }

    @Test
    fun closesWhenTheServiceStopsTheAlarm() {
        val activity = launch()
        ListenerService.requestStopAlarm(app)
        // Builds a real service from the recorded intent and runs onStartCommand, so the
        // stop-alarm branch sends the stopped broadcast.
        Robolectric.buildService(ListenerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // Idling the main looper delivers the broadcast to the activity.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
