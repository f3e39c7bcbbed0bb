/*
 * Checks DTW.distance and DTW.distance1d on hand-built sequences. Identical inputs cost zero, and
 * an empty side costs positive infinity. Lengths far apart still reach the final cell. The
 * per-pair costs for NaN (unvoiced) and voiced pitch frames are pinned down, and each is divided
 * by the two lengths.
 */
package com.brinelin.marco.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DtwTest {
    private val nan = Float.NaN

    @Test
    fun identicalGiveZeroAndEmptyGivesInfinity() {
        val seq = Array(10) { i -> floatArrayOf(i.toFloat(), -i.toFloat()) }
        assertEquals(0f, DTW.distance(seq, seq), 0f)
        assertEquals(Float.POSITIVE_INFINITY, DTW.distance(seq, emptyArray()), 0f)
        val line = FloatArray(10) { it.toFloat() }
        assertEquals(0f, DTW.distance1d(line, line), 0f)
        assertEquals(Float.POSITIVE_INFINITY, DTW.distance1d(FloatArray(0), line), 0f)
    }

    @Test
    fun lengthsFarApartStillReachTheEndThroughTheWidenedBand() {
        val short = Array(30) { floatArrayOf(1f) }
        val long = Array(70) { floatArrayOf(1f) }
        assertEquals(0f, DTW.distance(short, long), 0f)
        // Lengths 10 and 80 differ by 70, far more than a band of 2. A finite result therefore
        // shows that the band is widened enough to reach the last cell.
        val d = DTW.distance1d(FloatArray(10), FloatArray(80), band = 2)
        assertTrue(d.isFinite())
    }

    @Test
    fun distance1dCostsForVoicedAndUnvoicedFrames() {
        // One pair of frames: the cost divided by the two lengths.
        assertEquals(0.5f / 2, DTW.distance1d(floatArrayOf(nan), floatArrayOf(nan)), 1e-6f)
        // A NaN frame against a voiced frame costs 6 before the division by 2, which is more than
        // the 0.5 of a NaN pair.
        assertEquals(6f / 2, DTW.distance1d(floatArrayOf(nan), floatArrayOf(1f)), 1e-6f)
        // Frames 1 and 3 cost 4 before the division by 2.
        assertEquals(4f / 2, DTW.distance1d(floatArrayOf(1f), floatArrayOf(3f)), 1e-6f)
    }
}
