/*
 * Runs ListenerService under Robolectric with a fake microphone from Signals and a cleared
 * settings store. Start intents sent through the service's static helpers are captured from the
 * shadow app and handed to one service instance, created once per test. The tests cover the
 * foreground notification and its Stop action, and alarm notifications raised by matching
 * whistles. They also cover stopping by request or by a second sound, the test alarm, volume ramp,
 * torch strobing and the silent-ringer override.
 */
package com.brinelin.marco.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.brinelin.marco.Signals
import com.brinelin.marco.Signals.waitUntil
import com.brinelin.marco.alarm.AlarmActivity
import com.brinelin.marco.audio.TemplateStore
import com.brinelin.marco.settings.Keys
import com.brinelin.marco.settings.SettingsRepo
import com.brinelin.marco.settings.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ListenerServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val repo = SettingsRepo(app)
    /**
     * A getter, so the manager is looked up on each use.
     */
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    private val tune = Signals.tune(1000.0, 1250.0, 1500.0, 1000.0, 1333.0)
    /**
     * Holds the one service built in a test, so later deliver calls reuse it. tearDown destroys
     * it.
     */
    private var controller: ServiceController<ListenerService>? = null

    @Before
    fun setUp() = runBlocking {
        // Clears every stored setting so each test starts from the defaults.
        app.dataStore.edit { it.clear() }
        // ShadowMediaPlayer needs media info registered for a data source before it can play it.
        // Here the default alarm ringtone gets a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
            ShadowMediaPlayer.MediaInfo(1000, 0),
        )
        // Three whistle takes of the same tune, in slots 0 to 2, the slots count sees.
        repeat(3) { TemplateStore(app).savePcm(TemplateStore.Kind.WHISTLE, it, tune) }
    }

    @After
    fun tearDown() {
        controller?.destroy()
    }

    /** Runs the service with the intent that the app's own call sent. */
    private fun deliver(): ListenerService {
        // Pops the next start intent the app sent. Each deliver consumes one, so it must follow
        // exactly one start or stop request.
        val intent = shadowOf(app).nextStartedService
        val service = (controller ?: Robolectric.buildService(ListenerService::class.java, intent).create().also { controller = it }).get()
        service.onStartCommand(intent, 0, 1)
        return service
    }

    /**
     * The alarm is told apart from the listening notification by having a full-screen intent.
     */
    private fun alarm(): Notification? = shadowOf(notifications).activeNotifications
        .map { it.notification }.firstOrNull { it.fullScreenIntent != null }

    @Test
    fun listensInForegroundUntilItsStopAction() {
        runBlocking { repo.setBool(Keys.LISTENING, true) }
        // The mic starts with no audio; reads shows the service is polling it.
        val mic = Signals.Mic(ShortArray(0))
        ListenerService.start(app)
        val service = deliver()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Marco is listening", shadowOf(notification).contentTitle)
        waitUntil { mic.reads > 0 }

        val stop = notification.actions.single { it.title == "Stop" }
        // Replays the Stop action's saved intent as a second start command.
        service.onStartCommand(shadowOf(stop.actionIntent).savedIntent, 0, 2)
        waitUntil { shadowOf(service).isStoppedBySelf }
        // Stopping through the notification also turns the stored LISTENING flag off.
        assertFalse(runBlocking { repo.flow.first().listening })
    }

    @Test
    fun matchingWhistleRingsAlarmUntilStopRequested() {
        runBlocking { repo.setBool(Keys.STOP_VOLUME, false) }
        // With no templates, the first start has nothing to match. Takes saved later must be
        // picked up by the next start command.
        TemplateStore(app).clear(TemplateStore.Kind.WHISTLE)
        val mic = Signals.Mic(ShortArray(0))
        ListenerService.start(app)
        val service = deliver()
        waitUntil { mic.reads > 0 }
        // Takes recorded while listening are used from the next start command on.
        repeat(3) { TemplateStore(app).savePcm(TemplateStore.Kind.WHISTLE, it, tune) }
        ListenerService.start(app)
        deliver()
        mic.play(Signals.event(tune))
        waitUntil { alarm() != null }
        val open = shadowOf(alarm()!!.fullScreenIntent).savedIntent
        assertEquals(AlarmActivity::class.java.name, open.component?.className)
        // Extras reach AlarmActivity: the stop button is shown, and STOP_VOLUME is passed as set
        // to false above.
        assertTrue(open.getBooleanExtra(AlarmActivity.EXTRA_STOP_BUTTON, false))
        assertFalse(open.getBooleanExtra(AlarmActivity.EXTRA_STOP_VOLUME, true))

        // A second match is ignored while stopSecondSound is off.
        mic.play(Signals.event(tune))
        // More than two reads ensure the second event has been consumed before the alarm is
        // checked again.
        waitUntil { mic.reads > 2 }
        Signals.settle()
        assertTrue(alarm() != null)

        ListenerService.requestStopAlarm(app)
        deliver()
        // Idling the main looper lets the stop run its main-thread work before the notification is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(alarm())
        val stopped = shadowOf(app).broadcastIntents.single { it.action == "com.brinelin.marco.ALARM_STOPPED" }
        assertEquals(app.packageName, stopped.`package`)
        // A listening service outlives its alarm, unlike the test alarm, which stops the service.
        assertFalse(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun secondSoundStopsTheAlarmWhenSet() {
        runBlocking { repo.setBool(Keys.STOP_SECOND_SOUND, true) }
        val mic = Signals.Mic(Signals.event(tune))
        ListenerService.start(app)
        deliver()
        waitUntil { alarm() != null }
        // While the alarm rings, a second matching event after 2.5 s of silence ends it, because
        // STOP_SECOND_SOUND is on.
        mic.play(Signals.silence(2.5) + Signals.event(tune))
        waitUntil { alarm() == null }
    }

    @Test
    fun differentWhistleAtLowestSensitivityRingsNothing() {
        // Sensitivity 0 gives the strictest limits, so a reordered tune must not pass.
        runBlocking { repo.setFloat(Keys.SENSITIVITY, 0f) }
        val mic = Signals.Mic(Signals.event(Signals.tune(1500.0, 1000.0, 1333.0, 1500.0, 1000.0)))
        ListenerService.start(app)
        deliver()
        waitUntil { mic.reads > 2 }
        Signals.settle()
        assertNull(alarm())
    }

    @Test
    fun testAlarmRingsWithoutListeningAndEndsTheService() {
        ListenerService.ringTestAlarm(app)
        val service = deliver()
        waitUntil { alarm() != null }
        ListenerService.requestStopAlarm(app)
        deliver()
        assertNull(alarm())
        // A test alarm started without listening ends the service once it is stopped.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun alarmRampsStrobesAndOverridesSilentOnlyWhenSet() {
        val players = mutableListOf<Pair<MediaPlayer, ShadowMediaPlayer>>()
        // Captures every MediaPlayer the service creates, so the test can count and inspect them.
        ShadowMediaPlayer.setCreateListener { player, shadow -> players += player to shadow }
        val cameras = app.getSystemService(CameraManager::class.java)!!
        // A camera "0" is registered so the service has a torch to strobe.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        app.getSystemService(AudioManager::class.java)!!.ringerMode = AudioManager.RINGER_MODE_SILENT

        ListenerService.ringTestAlarm(app)
        deliver()
        waitUntil { players.isNotEmpty() }
        val (media, player) = players.single()
        assertTrue(media.isPlaying && media.isLooping)
        assertEquals(AudioAttributes.USAGE_ALARM, player.audioAttributes.usage)
        // The alarm volume starts at 0.05 and is expected to ramp up to 1.
        assertEquals(0.05f, player.leftVolume, 1e-6f)
        val torch = mutableSetOf<Boolean>()
        // Torch states are sampled while waiting for full volume. Seeing both on and off shows
        // strobing.
        waitUntil { torch += shadowOf(cameras).getTorchMode("0"); player.leftVolume == 1f }
        assertEquals(setOf(true, false), torch)

        ListenerService.requestStopAlarm(app)
        deliver()
        assertFalse(shadowOf(cameras).getTorchMode("0"))
        // Once the override is off, a second alarm still posts its notification. Under the silent
        // ringer no new player is created, so the count stays at 1.
        runBlocking { repo.setBool(Keys.ALARM_OVERRIDE_SILENT, false) }
        ListenerService.ringTestAlarm(app)
        deliver()
        waitUntil { alarm() != null }
        assertEquals(1, players.size)
    }
}
