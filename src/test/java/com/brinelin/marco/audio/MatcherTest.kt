/*
 * Drives a Matcher block by block with a synthetic five-note tune. The same tune's pitch contour
 * or mel sequence serves as the template, so a correct event always matches. Callbacks record each
 * match kind and each (phrase distance, whistle distance, matched) triple. Events are judged only
 * after a quiet tail. Blips, disabled kinds, the length cap, sensitivity clamping and muting are
 * each pinned down.
 */
package com.brinelin.marco.audio

import com.brinelin.marco.Signals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MatcherTest {
    /**
     * Block size in samples. Every fed array must be a multiple of it, or copyOfRange at the last
     * block runs past the end and throws.
     */
    private val frame = 512
    // 5 notes of 10 frames each, so every frame is wholly tone or wholly silence.
    private val tune = Signals.tune(1000.0, 1250.0, 1500.0, 1000.0, 1333.0, noteSeconds = 0.32)
    /**
     * The whistle template is built from the very tune that is fed, so its distance is near zero.
     */
    private val whistle = PitchTracker.toSemitoneContour(PitchTracker.contour(tune))
    private val phrase = MelFeatures.cepstralNormalize(MelFeatures.sequence(tune))
    private val matches = mutableListOf<TemplateStore.Kind>()
    private val evaluated = mutableListOf<Triple<Float, Float, Boolean>>()

    /**
     * Sensitivity starts at 0.5, which lies midway between the limits checked in
     * sensitivityMovesBothThresholdsWithinZeroToOne.
     */
    private fun matcher(
        phrases: List<Array<FloatArray>> = emptyList(),
        whistles: List<FloatArray> = listOf(whistle),
        phraseOn: Boolean = true,
        whistleOn: Boolean = true,
    ) = Matcher(
        TemplateStore.Compiled(phrases, whistles), phraseOn, whistleOn, 0.5f,
        onMatch = { kind, _ -> matches += kind },
        onEvaluated = { p, w, m -> evaluated += Triple(p, w, m) },
    )

    /** Feeds [pcm] a frame at a time. */
    private fun Matcher.feed(pcm: ShortArray) {
        for (i in pcm.indices step frame) accept(pcm.copyOfRange(i, i + frame), frame)
    }

    private fun quiet(frames: Int) = ShortArray(frames * frame)

    @Test
    fun eventIsMatchedOnlyAfterItsQuietTail() {
        val m = matcher()
        // After 15 quiet blocks the tail is still one short, so nothing is matched yet.
        m.feed(quiet(16) + tune + quiet(15))
        assertTrue(matches.isEmpty())
        // The 16th quiet block completes the tail and triggers the evaluation.
        m.feed(quiet(1))
        assertEquals(listOf(TemplateStore.Kind.WHISTLE), matches)
    }

    @Test
    fun blipOfFewerThanFourLoudFramesIsNeverEvaluated() {
        val m = matcher()
        // Three loud blocks fall under the four-block minimum, so no evaluation is reported. The
        // next four-block burst is evaluated.
        m.feed(quiet(16) + tune.copyOf(3 * frame) + quiet(40))
        assertTrue(evaluated.isEmpty())
        m.feed(tune.copyOf(4 * frame) + quiet(40))
        assertEquals(1, evaluated.size)
    }

    @Test
    fun phraseIsTriedFirstAndItsMatchEndsTheEvaluation() {
        val m = matcher(phrases = listOf(phrase))
        m.feed(quiet(16) + tune + quiet(16))
        assertEquals(listOf(TemplateStore.Kind.PHRASE), matches)
        // Once the phrase matches, the whistle is never scored, and its distance is reported as
        // infinity.
        assertEquals(Float.POSITIVE_INFINITY, evaluated.single().second)
    }

    @Test
    fun disabledKindOrKindWithoutTemplatesIsNeverMatched() {
        matcher(phraseOn = true, whistleOn = false).feed(quiet(16) + tune + quiet(16))
        // Whistle disabled, then phrase disabled with no whistle templates. Each event still
        // reports one evaluation, with infinity for both kinds and no match.
        matcher(phrases = listOf(phrase), phraseOn = false, whistles = emptyList()).feed(quiet(16) + tune + quiet(16))
        assertTrue(matches.isEmpty())
        val inf = Float.POSITIVE_INFINITY
        assertEquals(listOf(Triple(inf, inf, false), Triple(inf, inf, false)), evaluated)
    }

    @Test
    fun longEventsAndEventsAtTheThreeSecondCapAreStillMatched() {
        // 5 notes of 16 frames: 2.56 s, which with its quiet tail and pads outgrows 3 s.
        val long = Signals.tune(1000.0, 1250.0, 1500.0, 1000.0, 1333.0, noteSeconds = 0.512)
        // The long tune is 5 × 16 = 80 blocks. Its template is taken from the same long tune.
        val m = matcher(whistles = listOf(PitchTracker.toSemitoneContour(PitchTracker.contour(long))))
        m.feed(quiet(16) + long + quiet(16))
        assertEquals(listOf(TemplateStore.Kind.WHISTLE), matches)
        // A 3.2 s tone is cut at the cap and evaluated before it ends.
        m.feed(Signals.tune(1000.0, noteSeconds = 3.2))
        // The second evaluation comes from the 3.2 s tone, which is cut at the cap with no quiet
        // tail fed after it.
        assertEquals(2, evaluated.size)
    }

    @Test
    fun sensitivityMovesBothThresholdsWithinZeroToOne() {
        val m = matcher()
        // Values outside 0..1 clamp to the ends. The phrase limit runs from 2.5 to 6.0 and the
        // whistle limit from 1.0 to 4.0, so -1 acts like 0 and 2 acts like 1.
        for ((s, phraseLimit, whistleLimit) in listOf(Triple(0f, 2.5f, 1.0f), Triple(1f, 6.0f, 4.0f), Triple(-1f, 2.5f, 1.0f), Triple(2f, 6.0f, 4.0f))) {
            m.sensitivity = s
            assertEquals(phraseLimit, m.phraseThreshold(), 1e-6f)
            assertEquals(whistleLimit, m.whistleThreshold(), 1e-6f)
        }
    }

    @Test
    fun muteHoldsMatchingOffWhileTheRingKeepsFilling() {
        val m = matcher()
        m.mute(3f)
        // 16 + 50 + 16 = 82 blocks of 512 is 41,984 samples, about 2.6 s at 16 kHz. This feed
        // stays inside the mute, so nothing is evaluated.
        m.feed(quiet(16) + tune + quiet(16))
        assertTrue(evaluated.isEmpty())
        // Muted samples still count, so the mute runs out and the next event is matched.
        m.feed(quiet(16) + tune + quiet(16))
        assertEquals(listOf(TemplateStore.Kind.WHISTLE), matches)
    }
}
