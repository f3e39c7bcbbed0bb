package com.brinelin.marco.audio

import kotlin.math.min

/**
 * Whistle pitch tracker using a squared difference function with
 * cumulative mean normalization, restricted to the 500–4000 Hz whistle range.
 *
 * Returns 0.0 (unvoiced/silence) for frames where the normalized
 * difference never drops below the threshold in the whistle lag window.
 */
object PitchTracker {

    private const val F_MIN = 500.0
    private const val F_MAX = 4000.0
    private const val THRESHOLD = 0.15f

    /**
     * The lag window is 16000/4000 = 4 to 16000/500 = 32 samples. The 255 cap means every lag
     * still compares at least 257 sample pairs inside the 512-sample frame.
     */
    private val tauMin: Int = (AudioConfig.SAMPLE_RATE / F_MAX).toInt().coerceAtLeast(2)
    private val tauMax: Int = (AudioConfig.SAMPLE_RATE / F_MIN).toInt().coerceAtMost(255)

    /** Returns estimated pitch in Hz, or 0.0 if unvoiced. */
    fun pitchHz(buf: ShortArray, offset: Int): Float {
        // A whole 512-sample frame is needed from offset; a shorter tail reads as unvoiced.
        if (offset + AudioConfig.FRAME_SIZE > buf.size) return 0f
        val d = FloatArray(tauMax + 1)
        for (tau in tauMin..tauMax) {
            var sum = 0f
            for (i in 0 until AudioConfig.FRAME_SIZE - tau) {
                val diff = (buf[offset + i] - buf[offset + i + tau]).toFloat()
                sum += diff * diff
            }
            d[tau] = sum
        }
        // d'(τ) = d(τ) · (τ − τmin + 1) / Σd(k)
        val dPrime = FloatArray(tauMax + 1)
        dPrime[tauMin] = 1f
        var acc = 0f
        for (tau in tauMin..tauMax) {
            acc += d[tau]
            // Normalizing by the running sum makes d' exactly 1 at tauMin, so the shortest lag
            // never passes the threshold. A silent frame, with all d zero, stays at 1 and is
            // unvoiced.
            dPrime[tau] = if (acc > 0f) d[tau] * (tau - tauMin + 1) / acc else 1f
        }
        // First dip below threshold (then follow to local min)
        var best = -1
        for (tau in tauMin..tauMax) {
            if (dPrime[tau] < THRESHOLD) {
                var t = tau
                // The first lag under the threshold favours the shortest period over its
                // multiples; the walk then descends to that dip's local minimum.
                while (t + 1 <= tauMax && dPrime[t + 1] < dPrime[t]) t++
                best = t; break
            }
        }
        if (best == -1) return 0f
        // Parabolic interpolation around the minimum
        val tPrev = (best - 1).coerceAtLeast(tauMin)
        val tNext = (best + 1).coerceAtMost(tauMax)
        val s0 = dPrime[tPrev]; val s1 = dPrime[best]; val s2 = dPrime[tNext]
        val denom = s0 + s2 - 2f * s1
        // The vertex of the parabola through three points refines the lag. For example, best = 8
        // with offset 0.25 gives 16000/8.25 ≈ 1939 Hz instead of 2000 Hz.
        val offsetSub = if (denom != 0f) (0.5f * (s0 - s2) / denom) else 0f
        val tauBest = best + offsetSub
        return if (tauBest > 0f) AudioConfig.SAMPLE_RATE / tauBest else 0f
    }

    /** Pitch contour for a buffer (one Hz value per hop, 0.0 if unvoiced). */
    fun contour(pcm: ShortArray, fromSample: Int = 0, toSample: Int = pcm.size): FloatArray {
        val end = min(toSample, pcm.size)
        val out = ArrayList<Float>()
        var pos = fromSample
        // This uses the same 512/256 framing as MelFeatures.sequence, so pitch and mel frames line
        // up index for index.
        while (pos + AudioConfig.FRAME_SIZE <= end) {
            out.add(pitchHz(pcm, pos))
            pos += AudioConfig.HOP_SIZE
        }
        return out.toFloatArray()
    }

    /**
     * Convert Hz contour to semitone-relative contour with an internal
     * reference (median of voiced frames). Comparisons against a target
     * template become transposition-invariant.
     *
     * Unvoiced frames are marked NaN; with fewer than 4 voiced frames
     * every frame is NaN.
     */
    fun toSemitoneContour(hz: FloatArray): FloatArray {
        val voiced = hz.filter { it > 0f }.sorted()
        // Empty input gives an empty array.
        if (voiced.size < 4) return FloatArray(hz.size) { Float.NaN }
        // For even counts this is the upper median. A frame at twice the reference maps to +12
        // semitones, and one at half maps to -12.
        val ref = voiced[voiced.size / 2]
        val ln2 = Math.log(2.0).toFloat()
        return FloatArray(hz.size) { i ->
            if (hz[i] <= 0f) Float.NaN
            else 12f * (Math.log((hz[i] / ref).toDouble()).toFloat() / ln2)
        }
    }

    /** Fraction of frames with a non-zero pitch. */
    fun voicedFraction(hz: FloatArray): Float {
        if (hz.isEmpty()) return 0f
        return hz.count { it > 0f }.toFloat() / hz.size
    }
}
