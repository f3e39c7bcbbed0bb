/*
 * Checks the FFT and the mel feature front end. A pure tone must peak in its own bin, and lengths
 * that are not powers of two are refused. The frame count follows a 512-sample window with a
 * 256-sample hop, and normalizing a single frame zeroes it.
 */
package com.brinelin.marco.audio

import com.brinelin.marco.Signals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot

class FeaturesTest {
    @Test
    fun fftPutsAToneInItsBinAndRefusesOtherLengths() {
        // The cosine makes 5 cycles in 64 samples, so its energy lands in bin 5. For an unscaled
        // transform of a unit cosine, that bin has magnitude 64 / 2 = 32.
        val re = FloatArray(64) { n -> cos(2 * PI * 5 * n / 64).toFloat() }
        val im = FloatArray(64)
        FFT.transform(re, im)
        val loudest = (0 until 32).maxBy { hypot(re[it], im[it]) }
        assertEquals(5, loudest)
        assertEquals(32f, hypot(re[5], im[5]), 1e-3f)
        assertThrows(IllegalArgumentException::class.java) { FFT.transform(FloatArray(48), FloatArray(48)) }
    }

    @Test
    fun melSequenceFramesAndNormalization() {
        // A one-second tune gives 16000 samples, so (16000 - 512) / 256 + 1 = 61 frames.
        assertEquals((16000 - 512) / 256 + 1, MelFeatures.sequence(Signals.tune(1000.0, noteSeconds = 1.0)).size)
        val frame = MelFeatures.frameFeatures(Signals.tune(1000.0), 0)
        // With one frame, each of the 26 coefficients is normalized against itself alone, and the
        // test expects all zeros.
        val one = MelFeatures.cepstralNormalize(arrayOf(frame))
        assertEquals(List(26) { 0f }, one.single().toList())
    }
}
