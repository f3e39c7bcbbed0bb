/*
 * Runs microphone capture as a service and rings an alarm when its Matcher reports a match. The
 * alarm plays the looping default alarm sound, can ramp its volume and strobe the torch, and posts
 * a full-screen notification that opens AlarmActivity. Start commands are dispatched by their
 * action: listen, stop, stop alarm and test alarm. The mic loop runs on the IO dispatcher, while
 * alarm state (ringing, player, effects) is changed from the main-dispatcher scope. The loop
 * publishes its matcher through a volatile field so that later listen commands and stopAlarm can
 * reach it.
 */
package com.brinelin.marco.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.brinelin.marco.R
import com.brinelin.marco.alarm.AlarmActivity
import com.brinelin.marco.audio.AudioConfig
import com.brinelin.marco.audio.Matcher
import com.brinelin.marco.audio.Recorder
import com.brinelin.marco.audio.TemplateStore
import com.brinelin.marco.settings.Keys
import com.brinelin.marco.settings.SettingsRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground service that listens to the mic, hands every block to a Matcher, and rings the alarm
 * (sound, torch strobe, full-screen AlarmActivity) when the owner's phrase or whistle is heard.
 */
class ListenerService : Service() {

    companion object {
        /**
         * Sent inside this package whenever stopAlarm runs. AlarmActivityTest expects
         * AlarmActivity to finish once the service handles a stop-alarm command.
         */
        private const val ACTION_ALARM_STOPPED = "com.brinelin.marco.ALARM_STOPPED"
        private const val ACTION_LISTEN = "com.brinelin.marco.LISTEN"
        private const val ACTION_STOP = "com.brinelin.marco.STOP"
        private const val ACTION_STOP_ALARM = "com.brinelin.marco.STOP_ALARM"
        private const val ACTION_TEST_ALARM = "com.brinelin.marco.TEST_ALARM"
        private const val CHANNEL_LISTENING = "listening"
        private const val CHANNEL_ALARM = "alarm"
        private const val NOTIFICATION_LISTENING = 1
        private const val NOTIFICATION_ALARM = 2
        /**
         * The ramp splits this into 20 steps of 250 ms each.
         */
        private const val RAMP_MILLIS = 5000L
        private const val MUTE_AFTER_ALARM_SECONDS = 2f

        private fun intent(ctx: Context, action: String) =
            Intent(ctx, ListenerService::class.java).setAction(action)

        /**
         * startForegroundService obliges the service to call startForeground soon after; the
         * listen branch of onStartCommand does so.
         */
        fun start(ctx: Context) = ContextCompat.startForegroundService(ctx, intent(ctx, ACTION_LISTEN))

        /**
         * Unlike the notification's stop action, this leaves the saved listening flag as it is;
         * onDestroy then stops the alarm and the mic loop.
         */
        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, ListenerService::class.java))
        }

        /**
         * If the service is not running, this creates it just to handle the command, and it stops
         * itself again because no listen loop is active.
         */
        fun requestStopAlarm(ctx: Context) {
            ctx.startService(intent(ctx, ACTION_STOP_ALARM))
        }

        /** Rings the alarm as a match would; called from the app's own screen. */
        fun ringTestAlarm(ctx: Context) {
            ctx.startService(intent(ctx, ACTION_TEST_ALARM))
        }
    }

    /**
     * SupervisorJob keeps one failing child from cancelling its siblings. The main dispatcher
     * keeps alarm state on one thread. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val repo by lazy { SettingsRepo(this) }
    private var listenJob: Job? = null
    /**
     * Written by the IO loop and read on the main thread. It is null before the loop has compiled
     * the templates and after the loop ends.
     */
    @Volatile private var matcher: Matcher? = null
    private var ringing = false
    private var player: MediaPlayer? = null
    /**
     * Parent of the torch strobe and the volume ramp, so a single cancel ends both.
     */
    private var effects: Job? = null
    private val notifications get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The alarm channel is silent because ringAlarm plays the sound itself through MediaPlayer.
     */
    override fun onCreate() {
        super.onCreate()
        notifications.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_LISTENING, getString(R.string.notif_channel_listening), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CHANNEL_ALARM, getString(R.string.notif_channel_alarm), NotificationManager.IMPORTANCE_HIGH)
                    .apply { setSound(null, null) },
            )
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // The flag is saved before stopSelf, so the home screen's toggle reads off afterwards.
            ACTION_STOP -> scope.launch {
                repo.setBool(Keys.LISTENING, false)
                stopSelf()
            }
            // When the service was started only for this command or for a test alarm, nothing is
            // listening, so it ends here.
            ACTION_STOP_ALARM -> {
                stopAlarm()
                if (listenJob?.isActive != true) stopSelf()
            }
            // A test alarm neither calls startForeground nor starts the mic loop.
            ACTION_TEST_ALARM -> scope.launch { ringAlarm() }
            // ACTION_LISTEN, and a restart by the system after the process was killed.
            else -> {
                startForeground(NOTIFICATION_LISTENING, listeningNotification())
                listen()
            }
        }
        // Only a listening service is restarted after the system kills it.
        return if (listenJob?.isActive == true) START_STICKY else START_NOT_STICKY
    }

    /**
     * Stopping the alarm first releases the player, cancels the alarm notification and sends the
     * stopped broadcast while the matcher is still set. Cancelling the scope then ends every
     * coroutine still running.
     */
    override fun onDestroy() {
        if (ringing) stopAlarm()
        listenJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /** Starts the mic loop, or compiles the templates again so that new takes are used. */
    private fun listen() {
        if (listenJob?.isActive == true) {
            // A loop that has no matcher yet compiles the takes itself.
            matcher?.templates = TemplateStore(this).compile()
            return
        }
        // Reading the settings and compiling the templates both happen on this IO coroutine, not
        // on the main thread.
        listenJob = scope.launch(Dispatchers.IO) {
            val s = repo.flow.first()
            val m = Matcher(
                TemplateStore(this@ListenerService).compile(), s.phraseEnabled, s.whistleEnabled, s.sensitivity,
                onMatch = { _, _ -> scope.launch { onMatch() } },
            )
            matcher = m
            // Live setting changes reach the running matcher through this child coroutine. Its
            // collect never finishes on its own, so it is cancelled in finally.
            val follow = launch {
                repo.flow.collect {
                    m.phraseEnabled = it.phraseEnabled
                    m.whistleEnabled = it.whistleEnabled
                    m.sensitivity = it.sensitivity
                }
            }
            val recorder = Recorder()
            try {
                // If the recorder fails to start, the job ends at once, and finally still runs.
                if (recorder.start()) {
                    // Each read asks for four frames.
                    val block = ShortArray(AudioConfig.FRAME_SIZE * 4)
                    while (isActive) {
                        val n = recorder.read(block)
                        // A read of zero or fewer samples ends the loop and the job. After that,
                        // listenJob is no longer active and a new listen command starts a fresh
                        // loop.
                        if (n <= 0) break
                        m.accept(block, n)
                    }
                }
            } finally {
                recorder.stop()
                follow.cancel()
                matcher = null
            }
        }
    }

    /**
     * A match while the alarm is ringing stops it only when the second-sound setting is on;
     * otherwise it is ignored.
     */
    private suspend fun onMatch() {
        if (!ringing) ringAlarm()
        else if (repo.flow.first().stopSecondSound) stopAlarm()
    }

    private suspend fun ringAlarm() {
        if (ringing) return
        // Set before the suspending read, so a second match arriving during the read returns at
        // the first check.
        ringing = true
        val s = repo.flow.first()
        // stopAlarm may have run while the settings were being read, and this check keeps the
        // sound from starting after the alarm was stopped.
        if (!ringing) return
        val audio = getSystemService(AUDIO_SERVICE) as AudioManager
        // In silent or vibrate mode, sound plays only when override is on, using alarm usage.
        // Otherwise only the torch and the notification fire.
        if (s.alarmOverrideSilent || audio.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            player = MediaPlayer().apply {
                val usage = if (s.alarmOverrideSilent) AudioAttributes.USAGE_ALARM else AudioAttributes.USAGE_NOTIFICATION_RINGTONE
                setAudioAttributes(AudioAttributes.Builder().setUsage(usage).build())
                setDataSource(this@ListenerService, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                isLooping = true
                prepare()
                // With the ramp on, playback starts at 5 % volume.
                val start = if (s.alarmRamp) 0.05f else 1f
                setVolume(start, start)
                start()
            }
        }
        effects = scope.launch {
            // The strobe is a child of effects, so cancelling effects reaches the strobe's
            // finally, which turns the torch off.
            if (s.alarmFlash) launch { strobeTorch() }
            if (s.alarmRamp) {
                for (step in 1..20) {
                    delay(RAMP_MILLIS / 20)
                    // For step 1 the volume is 0.05 + 0.95 × 1/20 = 0.0975, and for step 20 it is
                    // 1.0. It rises every 250 ms over 5 s.
                    val v = 0.05f + 0.95f * step / 20
                    player?.setVolume(v, v)
                }
            }
        }
        // The extras carry the stop options to AlarmActivity through the full-screen intent.
        notifications.notify(NOTIFICATION_ALARM, alarmNotification(s.stopButton, s.stopVolume))
    }

    /** Flashes the first camera's torch until cancelled; no camera or no access skips it. */
    private suspend fun strobeTorch() {
        // The torch toggles every 150 ms, so one on-off cycle takes 300 ms.
        val cameras = getSystemService(CAMERA_SERVICE) as CameraManager
        // runCatching covers exceptions from cameraIdList, and a device with no camera returns
        // early.
        val id = runCatching { cameras.cameraIdList.firstOrNull() }.getOrNull() ?: return
        var on = false
        try {
            while (true) {
                on = !on
                cameras.setTorchMode(id, on)
                delay(150)
            }
        } catch (e: IllegalArgumentException) {
        } catch (e: SecurityException) {
        } catch (e: CameraAccessException) {
        } finally {
            // Cancellation is not caught by the catches above, so this still runs when effects is
            // cancelled.
            if (on) runCatching { cameras.setTorchMode(id, false) }
        }
    }

    /**
     * Also called when nothing is ringing, such as a stop request from a fresh service; every step
     * here tolerates null state.
     */
    private fun stopAlarm() {
        ringing = false
        effects?.cancel()
        // stop is wrapped in runCatching because MediaPlayer can throw in some states, while
        // release always runs.
        player?.run { runCatching { stop() }; release() }
        player = null
        notifications.cancel(NOTIFICATION_ALARM)
        sendBroadcast(Intent(ACTION_ALARM_STOPPED).setPackage(packageName))
        // The alarm's own tail must not count as a new match.
        matcher?.mute(MUTE_AFTER_ALARM_SECONDS)
    }

    private fun listeningNotification() = NotificationCompat.Builder(this, CHANNEL_LISTENING)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(getString(R.string.notif_listening_title))
        .setContentText(getString(R.string.notif_listening_text))
        .setOngoing(true)
        .addAction(0, getString(R.string.notif_stop), servicePending(ACTION_STOP))
        .build()

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT refreshes the stop extras on each ring.
     */
    private fun alarmNotification(stopButton: Boolean, stopVolume: Boolean) = NotificationCompat.Builder(this, CHANNEL_ALARM)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(getString(R.string.app_name))
        .setContentText("Phone located")
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setOngoing(true)
        .setFullScreenIntent(
            PendingIntent.getActivity(
                this, 0,
                Intent(this, AlarmActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(AlarmActivity.EXTRA_STOP_BUTTON, stopButton)
                    .putExtra(AlarmActivity.EXTRA_STOP_VOLUME, stopVolume),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
            true,
        )
        .addAction(0, getString(R.string.notif_stop), servicePending(ACTION_STOP_ALARM))
        .build()

    /**
     * The request code comes from the action's hash, giving each action its own PendingIntent.
     */
    private fun servicePending(action: String) = PendingIntent.getService(
        this, action.hashCode(), intent(this, action), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
