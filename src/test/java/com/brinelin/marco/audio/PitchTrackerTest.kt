/*
 * Checks PitchTracker. Single-frame pitch must be within 5 Hz for whistle-range tones, and 0 for
 * silence or a 200 Hz hum. The semitone contour is relative, so transposition cancels, unvoiced
 * frames become NaN, and fewer than four voiced frames yield all NaN.
 */
package com.brinelin.marco.audio

import com.brinelin.marco.Signals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PitchTrackerTest {
    @Test
    fun steadyWhistleToneIsFoundAndSilenceOrHumIsUnvoiced() {
        for (hz in listOf(700.0, 1500.0)) {
            assertEquals(hz.toFloat(), PitchTracker.pitchHz(Signals.tune(hz), 0), 5f)
        }
        assertEquals(0f, PitchTracker.pitchHz(Signals.silence(0.1), 0), 0f)
        // 200 Hz lies below the whistle range the tracker accepts, so the frame counts as
        // unvoiced.
        assertEquals(0f, PitchTracker.pitchHz(Signals.tune(200.0), 0), 0f)
    }

    @Test
    fun semitoneContourIgnoresTranspositionAndNeedsFourVoicedFrames() {
        val low = PitchTracker.toSemitoneContour(floatArrayOf(1000f, 0f, 1500f, 2000f, 1000f))
        // Every pitch is scaled by 1.5, so the relative semitone contour is unchanged.
        val high = PitchTracker.toSemitoneContour(floatArrayOf(1500f, 0f, 2250f, 3000f, 1500f))
        assertArrayEquals(low, high, 1e-4f)
        assertTrue(low[1].isNaN())
        // 2000 Hz is twice 1000 Hz: one octave, 12 semitones.
        assertEquals(12f, low[3] - low[0], 1e-4f)
        // Only three of these frames are voiced, so the whole contour is NaN.
        assertTrue(PitchTracker.toSemitoneContour(floatArrayOf(1000f, 1200f, 0f, 1500f)).all { it.isNaN() })
    }
}
