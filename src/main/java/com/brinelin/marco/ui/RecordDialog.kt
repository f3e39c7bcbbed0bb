/*
 * A Compose dialog that guides recording three microphone takes of a phrase or whistle and stores
 * each one through TemplateStore as soon as it is captured. The primary button launches a
 * coroutine that runs a countdown and then calls recordTake on the IO dispatcher. recordTake reads
 * mic chunks, reports each chunk's level back into levelDb to drive the progress bar, and stops on
 * trailing silence or a 3 s cap. A non-empty take is saved under the current takeIndex, which then
 * moves the phase forward. The running coroutine is kept in currentJob so Stop, Cancel, dismissal
 * and disposal can all cancel it.
 */
package com.brinelin.marco.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.brinelin.marco.audio.AudioConfig
import com.brinelin.marco.audio.TemplateStore
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Guided recording of 3 voice-phrase or whistle takes; each take is saved as soon as it
 * has been recorded.
 */
@Composable
fun RecordDialog(kind: TemplateStore.Kind, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val store = remember { TemplateStore(ctx) }
    // It also serves as the slot passed to savePcm, so the takes land in slots 0, 1 and 2.
    var takeIndex by remember { mutableStateOf(0) } // number of takes saved so far
    var phase by remember { mutableStateOf(Phase.Idle) }
    var levelDb by remember { mutableStateOf(0f) }
    var countdownValue by remember { mutableStateOf(3) }
    val scope = rememberCoroutineScope()
    // Held in state so that every button handler and the dispose hook cancel the same coroutine.
    var currentJob by remember { mutableStateOf<Job?>(null) }

    // Checked on each recomposition and never requested here; without the permission the record
    // button is disabled and a notice replaces the level meter.
    val hasMic = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // Cancel any in-flight recording coroutine if the dialog is torn down.
    DisposableEffect(Unit) {
        onDispose { currentJob?.cancel() }
    }

    val title = if (kind == TemplateStore.Kind.PHRASE) "Record phrase" else "Record whistle"
    val instruction = when (kind) {
        TemplateStore.Kind.PHRASE -> "Say your exact phrase. Record it 3 times — same words, same voice, same pace."
        TemplateStore.Kind.WHISTLE -> "Whistle your tune. Record it 3 times — same melody, same speed."
    }

    AlertDialog(
        onDismissRequest = { currentJob?.cancel(); onDismiss() },
        confirmButton = {
            when (phase) {
                Phase.Done -> Button(onClick = onDismiss, colors = ButtonDefaults.buttonColors(containerColor = marcoAccent), shape = RoundedCornerShape(10.dp)) { Text("Done") }
                // Idle and Saved share the record button, which cancels any earlier job before
                // launching a new one.
                Phase.Idle, Phase.Saved -> Button(
                    onClick = {
                        currentJob?.cancel()
                        currentJob = scope.launch {
                            // countdown 3, 2, 1
                            phase = Phase.Countdown
                            // Three 700 ms steps, so about 2.1 s pass before recording starts.
                            for (n in 3 downTo 1) { countdownValue = n; delay(700) }
                            phase = Phase.Recording
                            // recordTake blocks and has no suspension points, so cancelling the
                            // job does not cut the read short; the take finishes on the IO thread
                            // and its result is discarded when withContext resumes cancelled.
                            val pcm = withContext(Dispatchers.IO) { recordTake(ctx) { levelDb = it } }
                            // A null result (recorder not initialized) or an empty one returns to
                            // Idle without advancing takeIndex, so the same slot is retried.
                            if (pcm != null && pcm.isNotEmpty()) {
                                withContext(Dispatchers.IO) { store.savePcm(kind, takeIndex, pcm) }
                                takeIndex += 1
                                // After the third save takeIndex is 3, which shows Done and
                                // disables the record button.
                                phase = if (takeIndex >= 3) Phase.Done else Phase.Saved
                            } else {
                                phase = Phase.Idle
                            }
                        }
                    },
                    enabled = hasMic && takeIndex < 3,
                    colors = ButtonDefaults.buttonColors(containerColor = marcoAccent),
                    shape = RoundedCornerShape(10.dp),
                ) { Text(if (takeIndex == 0) "Start" else "Next take") }
                else -> OutlinedButton(onClick = { currentJob?.cancel(); phase = Phase.Idle }, shape = RoundedCornerShape(10.dp)) { Text("Stop") }
            }
        },
        dismissButton = {
            TextButton(onClick = { currentJob?.cancel(); onDismiss() }) { Text("Cancel") }
        },
        title = { Text(title) },
        text = {
            Column {
                Text(instruction)
                Box(Modifier.height(12.dp))
                if (!hasMic) { Text("Microphone permission required.") } else {
                    val label = when (phase) {
                        Phase.Idle -> "Take ${takeIndex + 1} of 3 — tap Start"
                        Phase.Countdown -> "Get ready… $countdownValue"
                        Phase.Recording -> "Recording take ${takeIndex + 1}…"
                        // takeIndex has already been incremented, so after the first save this
                        // reads "Take 1 saved".
                        Phase.Saved -> "Take $takeIndex saved"
                        Phase.Done -> "All 3 takes saved."
                    }
                    Text(label)
                    Box(Modifier.height(10.dp))
                    // Maps -60..0 dB onto 0..1; for example -30 dB gives 0.5. The initial 0f fills
                    // the bar until the first chunk arrives.
                    LinearProgressIndicator(progress = { (levelDb + 60f).coerceIn(0f, 60f) / 60f }, modifier = Modifier.fillMaxWidth())
                }
            }
        },
    )
}

/**
 * Record a single take (blocks until ~0.6 s of silence after heard sound, or at most 3 s),
 * returning PCM, or null if the recorder could not be initialized.
 */
private fun recordTake(ctx: Context, onLevel: (Float) -> Unit): ShortArray? {
    val rate = AudioConfig.SAMPLE_RATE
    // getMinBufferSize returns a byte count, or a negative error code that the floor of 1024
    // replaces.
    val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(1024)
    val rec = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min * 4)
    if (rec.state != AudioRecord.STATE_INITIALIZED) { rec.release(); return null }
    rec.startRecording()
    val out = ArrayList<Short>(rate * 4)
    val buf = ShortArray(512)
    var heardSound = false
    var trailingSilent = 0
    try {
        // The cap is 3 s of samples but is only checked between 512-sample chunks, so it can
        // overshoot by up to 511 samples.
        while (out.size < rate * 3) {
            val n = rec.read(buf, 0, buf.size)
            // A zero or negative result (error code) ends the take and keeps whatever was already
            // captured.
            if (n <= 0) break
            var sum = 0.0
            for (i in 0 until n) { val s = buf[i]; out.add(s); val f = s / 32768f; sum += f * f }
            val rms = sqrt(sum / n).toFloat()
            // Full-scale RMS is 0 dB; an RMS of 0.1 gives -20 dB, and an all-zero chunk is pinned
            // at -60.
            onLevel(if (rms > 0f) 20f * log10(rms) else -60f)
            // A chunk counts as sound past a threshold (0.03 ≈ -30 dBFS); once sound has been
            // heard, the take ends after ~0.6 s of silence.
            if (rms > 0.03f) { heardSound = true; trailingSilent = 0 } else if (heardSound) trailingSilent += n
            // At a rate of 16000 Hz the limit would be 9600 silent samples. If sound is never
            // heard, only the 3 s cap ends the take.
            if (heardSound && trailingSilent > rate * 6 / 10) break
        }
    } finally {
        // Wrapping each call separately means a failing stop still lets release run, and neither
        // call's error escapes.
        runCatching { rec.stop() }; runCatching { rec.release() }
    }
    return out.toShortArray()
}
