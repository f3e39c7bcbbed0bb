/*
 * Checks TemplateStore under Robolectric. Raw PCM takes round-trip through numbered slots. count
 * and clear only see slots 0 to 2, and compile trims silence, keeps some padding, and drops takes
 * that are too short.
 */
package com.brinelin.marco.audio

import androidx.test.core.app.ApplicationProvider
import com.brinelin.marco.Signals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplateStoreTest {
    private val store = TemplateStore(ApplicationProvider.getApplicationContext())
    private val whistle = TemplateStore.Kind.WHISTLE

    @Test
    fun takesRoundTripAndCountAndClearSeeSlotsZeroToTwo() {
        val pcm = shortArrayOf(0, 1, -1, Short.MAX_VALUE, Short.MIN_VALUE)
        // Slot 3 is written too. It is skipped by count and survives clear, while has still finds
        // it.
        for (slot in 0..3) store.savePcm(whistle, slot, pcm)
        assertArrayEquals(pcm, store.loadPcm(whistle, 2))
        // A slot never written loads as null.
        assertNull(store.loadPcm(TemplateStore.Kind.PHRASE, 0))
        assertEquals(3, store.count(whistle))
        store.clear(whistle)
        assertEquals(0, store.count(whistle))
        assertTrue(store.has(whistle, 3))
    }

    @Test
    fun compileKeepsAPaddedTrimmedTakeAndSkipsOneUnder1024Samples() {
        // 16 silent blocks of 512, 50 blocks of tune, 16 silent: trimmed to blocks 14 until 68.
        val quiet = ShortArray(16 * 512)
        // The tune is 2 × 0.8 s = 25,600 samples, or 50 blocks. Trimming keeps blocks 14 until 68,
        // 54 blocks, which is two quiet blocks on each side.
        store.savePcm(whistle, 0, quiet + Signals.tune(1000.0, 1500.0, noteSeconds = 0.8) + quiet)
        // 1000 samples is under the 1024 minimum, so compile drops this phrase take.
        store.savePcm(TemplateStore.Kind.PHRASE, 0, ShortArray(1000) { 5000 })
        val compiled = store.compile()
        // 54 × 512 samples framed with a 512 window and a 256 hop gives 107 contour frames.
        assertEquals((54 * 512 - 512) / 256 + 1, compiled.whistleContours.single().size)
        assertTrue(compiled.phraseFeatures.isEmpty())
    }
}
