package com.brinelin.marco.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * Captures 16 kHz mono PCM_16 from the device mic.
 */
class Recorder {

    private var record: AudioRecord? = null
    private var bufferSize = 0

    /** Starts capture; returns true on success. Caller calls read(out) in a loop. */
    fun start(): Boolean {
        // getMinBufferSize returns a negative error code for unsupported settings. The floor turns
        // that into 1024 bytes, then the ×4 adds headroom.
        bufferSize = AudioRecord.getMinBufferSize(
            AudioConfig.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        ).coerceAtLeast(1024) * 4

        val r = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            AudioConfig.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
        )
        // Construction can return an AudioRecord that is not initialized, for example without mic
        // permission.
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }
        r.startRecording()
        record = r
        return true
    }

    /**
     * Reads up to `out.size` shorts, blocking until filled or a read fails.
     * Returns the number of shorts read (negative on error).
     */
    fun read(out: ShortArray): Int {
        val r = record ?: return -1
        var total = 0
        while (total < out.size) {
            val n = r.read(out, total, out.size - total)
            // A failure after partial data returns the partial count; the error code is returned
            // only when nothing was read.
            if (n <= 0) return if (total > 0) total else n
            total += n
        }
        return total
    }

    fun stop() {
        record?.let {
            /**
             * Each call is wrapped separately, so an exception from stop() still lets release()
             * run.
             */
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        record = null
    }
}
