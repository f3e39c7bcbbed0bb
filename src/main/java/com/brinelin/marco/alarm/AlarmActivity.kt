package com.brinelin.marco.alarm

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brinelin.marco.service.ListenerService

/**
 * Full-screen alarm. Turns the screen on, shows over the lockscreen, and
 * stops when the user taps the stop button OR presses a hardware volume key
 * (handled here while we hold focus). It also self-dismisses when the
 * alarm-stopped broadcast arrives.
 *
 * Whether the stop button and volume keys are offered follows the intent
 * extras.
 */
class AlarmActivity : ComponentActivity() {

    companion object {
        const val EXTRA_STOP_BUTTON = "stop_button"
        const val EXTRA_STOP_VOLUME = "stop_volume"
    }

    private val stoppedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = finishAndRemoveTask()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On O_MR1 and later these calls take effect; the deprecated window flags below are still
        // added on every release, and on earlier releases they are the only way to wake the screen
        // and show over the lockscreen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        @Suppress("DEPRECATION")
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )
        // Ask the system to dismiss the keyguard if it is currently locked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            // Asking only while locked avoids a needless dismiss request when the device is
            // already unlocked.
            if (km.isKeyguardLocked) km.requestDismissKeyguard(this, null)
        }

        val stoppedFilter = IntentFilter("com.brinelin.marco.ALARM_STOPPED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from finishing the alarm on
            // Tiramisu and later.
            registerReceiver(stoppedReceiver, stoppedFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(stoppedReceiver, stoppedFilter)
        }

        // A missing extra means the stop button is shown.
        val showStopButton = intent.getBooleanExtra(EXTRA_STOP_BUTTON, true)

        setContent {
            AlarmScreen(
                stopButton = showStopButton,
                onStop = { stopAlarmAndFinish() }
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws if the receiver was never registered, for example when
        // onCreate failed before registering.
        runCatching { unregisterReceiver(stoppedReceiver) }
    }

    /** While this activity has focus, a volume key stops the alarm too. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Re-read from the intent on every key press; a missing extra enables volume-key stopping.
        val volumeStopEnabled = intent.getBooleanExtra(EXTRA_STOP_VOLUME, true)
        if (volumeStopEnabled &&
            (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        ) {
            stopAlarmAndFinish()
            // Returning true consumes the key, so the press does not also change the volume.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun stopAlarmAndFinish() {
        // The service is asked to stop before the activity finishes.
        ListenerService.requestStopAlarm(this)
        finishAndRemoveTask()
    }
}
