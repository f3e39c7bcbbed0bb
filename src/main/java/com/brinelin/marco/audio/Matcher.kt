package com.brinelin.marco.audio

import kotlin.math.sqrt

/**
 * Event-based matcher. Analyzes whole activity-bounded EVENTS (not sliding
 * windows).
 *
 * Architecture:
 *  1. All PCM is written to a rolling ring buffer of the last few seconds.
 *  2. RMS is computed per analysis frame. An adaptive ambient-noise floor is
 *     tracked for the activity threshold.
 *  3. When activity starts, the sample position is recorded.
 *  4. When activity ends (or hits a max-length cap), the whole event
 *     [start-pad, end+pad] is extracted from the ring buffer.
 *  5. The event is DTW-matched against the phrase and whistle templates.
 *  6. Phrase mode gets first crack, then whistle mode.
 *
 * This lets DTW align the whole utterance against whole templates.
 */
class Matcher(
    var templates: TemplateStore.Compiled,
    var phraseEnabled: Boolean,
    var whistleEnabled: Boolean,
    var sensitivity: Float,
    private val onMatch: (kind: TemplateStore.Kind, distance: Float) -> Unit,
    /**
     * Called after every attempted-match event with the best phrase distance
     * and best whistle distance seen (Float.POSITIVE_INFINITY if that mode was
     * not evaluated or had no candidate).
     */
    private val onEvaluated: ((phraseDist: Float, whistleDist: Float, matched: Boolean) -> Unit)? = null,
) {

    /** Matching is muted until this sample position; the rolling buffer keeps
     *  filling regardless, so no samples are desynced. */
    private var muteUntilSample: Long = 0L

    fun mute(seconds: Float) {
        // Counted from samples already written; e.g. 0.5 s ends 8000 samples later.
        muteUntilSample = totalWritten + (seconds * sampleRate).toLong()
    }

    // --- Rolling ring buffer storing the last [rollSeconds] of PCM ----------
    private val sampleRate = AudioConfig.SAMPLE_RATE
    // A second past the event cap, so a capped event and its pads are still held.
    private val rollSeconds = 4
    private val rollSize = sampleRate * rollSeconds
    private val ring = ShortArray(rollSize)
    private var writePos = 0
    private var totalWritten = 0L

    // --- Activity state machine --------------------------------------------
    private val frameSize = AudioConfig.FRAME_SIZE // 32ms at 16kHz
    /**
     * Starting ambient floor; it adapts only while no event is active.
     */
    private var ambient = 0.005f
    private val activateFactor = 3.0f
    private var activeFrames = 0
    private var quietFrames = 0
    private var eventStartSample = -1L

    // Event end-detection: require ~0.5s of consecutive quiet frames to end an event
    private val minActiveFrames = 4          // need a few real frames to count as event
    private val endQuietFrames = 16          // ~0.5s of quiet to close event
    private val maxEventSamples = sampleRate * 3  // cap events at 3 seconds

    /** Write mic samples into the rolling ring and run activity detection on them. */
    fun accept(block: ShortArray, length: Int) {
        for (i in 0 until length) {
            ring[writePos] = block[i]
            // The ring keeps the newest rollSize (64000) samples; older ones are overwritten.
            writePos = (writePos + 1) % rollSize
        }
        totalWritten += length
        // Muted blocks still fill the ring but update no activity state.
        if (totalWritten < muteUntilSample) return

        // Only whole frames are analysed; a 1000-sample block yields one frame and its earliest
        // 488 samples are never measured.
        val frames = length / frameSize

        for (f in 0 until frames) {
            // Frames are placed back from totalWritten, so frameEnd is the exclusive end of frame
            // f and frameStart its first sample; e.g. totalWritten 10240, 4 frames, f 0 covers
            // 8192 until 8704.
            val frameEnd = totalWritten - (frames - f - 1) * frameSize
            val frameStart = frameEnd - frameSize

            val rms = rmsAtSample(frameStart)

            if (activeFrames == 0) {
                // Slow average (2% per frame) updated only between events, so an utterance does
                // not raise its own threshold.
                ambient = ambient * 0.98f + rms * 0.02f
            }
            // Activity means RMS above three times ambient, and never below 0.01 of full scale.
            val threshold = maxOf(ambient * activateFactor, 0.01f)

            if (rms > threshold) {
                if (activeFrames == 0) eventStartSample = frameStart
                activeFrames++
                quietFrames = 0
            } else if (activeFrames >= minActiveFrames) {
                // Quiet frames count only once an event has minActiveFrames loud ones; any loud
                // frame clears the count. The event ends at the start of the endQuietFrames-th
                // quiet frame.
                quietFrames++
                if (quietFrames >= endQuietFrames) {
                    matchEvent(eventStartSample, frameStart)
                    activeFrames = 0
                    quietFrames = 0
                    eventStartSample = -1L
                }
            } else {
                // Brief active blip that was too short — reset
                activeFrames = 0
                quietFrames = 0
                eventStartSample = -1L
            }

            // Hard cap: an event that runs longer than maxEventSamples is matched right away
            if (activeFrames > 0 && eventStartSample >= 0 &&
                (frameEnd - eventStartSample) >= maxEventSamples
            ) {
                matchEvent(eventStartSample, frameEnd)
                activeFrames = 0
                quietFrames = 0
                eventStartSample = -1L
            }
        }
    }

    private fun rmsAtSample(startSample: Long): Float {
        // Positions before the stream began or already overwritten read as silence.
        if (startSample < 0 || startSample < totalWritten - rollSize) return 0f
        var pos = ((startSample % rollSize).toInt())
        if (pos < 0) pos += rollSize
        var sum = 0.0
        for (i in 0 until frameSize) {
            val s = ring[(pos + i) % rollSize].toFloat() / 32768f
            sum += s * s
        }
        return sqrt(sum / frameSize).toFloat()
    }

    /** Extract PCM samples [startAbs .. endAbs) from the ring buffer. */
    private fun extract(startAbs: Long, endAbs: Long): ShortArray {
        val len = (endAbs - startAbs).toInt().coerceAtLeast(0)
        if (len <= 0) return ShortArray(0)
        val out = ShortArray(len)
        // The oldest sample still in the ring is totalWritten - rollSize
        if (startAbs < (totalWritten - rollSize).coerceAtLeast(0L)) {
            // Too old; return empty
            return ShortArray(0)
        }
        var pos = (startAbs % rollSize).toInt()
        if (pos < 0) pos += rollSize
        for (i in 0 until len) {
            out[i] = ring[(pos + i) % rollSize]
        }
        return out
    }

    private fun matchEvent(startSample: Long, endSample: Long) {
        // Pad a bit on each side of the event
        val pad = 1024L // 64ms pad
        // 1024 samples is 64 ms, clamped to the stream start and to the newest sample.
        val s = (startSample - pad).coerceAtLeast(0)
        val e = (endSample + pad).coerceAtMost(totalWritten)
        val pcm = extract(s, e)

        // Fewer than 2048 samples (128 ms) returns here without calling onEvaluated.
        if (pcm.size < frameSize * 4) {
            // Too short to be meaningful. Not an attempted match.
            return
        }

        var bestPhrase = Float.POSITIVE_INFINITY
        var bestWhistle = Float.POSITIVE_INFINITY

        // Phrase matching; a phrase match ends the evaluation
        if (phraseEnabled && templates.phraseFeatures.isNotEmpty()) {
            val q = MelFeatures.sequence(pcm)
            val qNorm = MelFeatures.cepstralNormalize(q)
            for (tpl in templates.phraseFeatures) {
                // Templates more than twice as long or as short as the query are skipped; e.g. 100
                // vs 40 frames gives 2.5. maxOf(1, ...) guards a zero divisor.
                val ratio = maxOf(tpl.size, qNorm.size).toFloat() / maxOf(1, kotlin.math.min(tpl.size, qNorm.size))
                if (ratio > 2.0f) continue
                val d = DTW.distance(tpl, qNorm)
                if (d < bestPhrase) bestPhrase = d
            }
            if (bestPhrase < phraseThreshold()) {
                onEvaluated?.invoke(bestPhrase, Float.POSITIVE_INFINITY, true)
                onMatch(TemplateStore.Kind.PHRASE, bestPhrase)
                return
            }
        }

        // Whistle matching, only reached when no phrase matched
        if (whistleEnabled && templates.whistleContours.isNotEmpty()) {
            val contour = PitchTracker.contour(pcm)
            // Whistle matching needs at least 55% voiced frames and at least 10 contour values
            // above zero.
            if (PitchTracker.voicedFraction(contour) >= 0.55f &&
                contour.count { it > 0f } >= 10
            ) {
                val semis = PitchTracker.toSemitoneContour(contour)
                for (tpl in templates.whistleContours) {
                    val ratio = maxOf(tpl.size, semis.size).toFloat() / maxOf(1, kotlin.math.min(tpl.size, semis.size))
                    if (ratio > 1.7f) continue
                    val d = DTW.distance1d(tpl, semis)
                    if (d < bestWhistle) bestWhistle = d
                }
                if (bestWhistle < whistleThreshold()) {
                    // bestPhrase is still infinite here if phrase matching did not run or skipped
                    // every template.
                    onEvaluated?.invoke(bestPhrase, bestWhistle, true)
                    onMatch(TemplateStore.Kind.WHISTLE, bestWhistle)
                    return
                }
            }
        }

        onEvaluated?.invoke(bestPhrase, bestWhistle, false)
    }

    fun phraseThreshold(): Float {
        val s = sensitivity.coerceIn(0f, 1f)
        // Sensitivity 0 to 1 maps to a distance limit of 2.5 to 6.0; 0.5 gives 4.25. Higher
        // sensitivity accepts less similar events.
        return 2.5f + s * 3.5f
    }

    fun whistleThreshold(): Float {
        val s = sensitivity.coerceIn(0f, 1f)
        // Maps to 1.0 to 4.0; 0.5 gives 2.5.
        return 1.0f + s * 3.0f
    }
}
