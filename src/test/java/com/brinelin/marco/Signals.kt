package com.brinelin.marco

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/** Test signals made in code: 16 kHz PCM. */
object Signals {
    const val RATE = 16_000

    /** Pure tones, one after another, each [noteSeconds] long. */
    fun tune(vararg hz: Double, noteSeconds: Double = 0.3, amplitude: Double = 0.3): ShortArray {
        val n = (noteSeconds * RATE).toInt()
        var phase = 0.0
        return ShortArray(n * hz.size) { i ->
            phase += 2 * PI * hz[i / n] / RATE
            (sin(phase) * amplitude * Short.MAX_VALUE).toInt().toShort()
        }
    }

    fun silence(seconds: Double) = ShortArray((seconds * RATE).toInt())

    /** Half a second of silence, the signal, then silence: one event for the Matcher. */
    fun event(signal: ShortArray) = silence(0.5) + signal + silence(1.0)

    /** Feeds a signal to every AudioRecord, then silence; [reads] counts the reads past its end. */
    class Mic(private var signal: ShortArray) {
        private var position = 0
        @Volatile var reads = 0

        @Synchronized
        fun play(next: ShortArray) {
            signal = next
            reads = 0
            position = 0
        }

        @Synchronized
        private fun read(data: ShortArray, offset: Int, size: Int): Int {
            for (i in 0 until size) data[offset + i] = signal.getOrElse(position + i) { 0 }
            if (position >= signal.size) reads++
            position += size
            return size
        }

        init {
            ShadowAudioRecord.setSourceProvider {
                object : ShadowAudioRecord.AudioRecordSource {
                    override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean) = read(data, offset, size)
                }
            }
        }
    }

    /** Runs the main looper until [done], failing after 20 s of fake and 10 s of real time. */
    fun waitUntil(done: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(25)
        }
        fail("condition not reached")
    }

    /** Gives other threads and the main looper a moment, for checks that nothing happened. */
    fun settle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}
