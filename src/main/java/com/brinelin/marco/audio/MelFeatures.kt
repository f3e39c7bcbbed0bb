package com.brinelin.marco.audio

import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Per-frame log-mel features for template matching.
 *
 *   - Frame: 512 samples @ 16 kHz (32 ms), hop 256 (16 ms)
 *   - Window: Hamming
 *   - FFT: 512-point real (257 bins)
 *   - Mel filterbank: 26 triangular filters spanning 80–6000 Hz
 *   - Output: 26 log-mel coefficients per frame
 */
object MelFeatures {

    private const val FFT_SIZE = 512
    private const val FFT_BINS = FFT_SIZE / 2 + 1   // 257
    private const val N_MEL = 26
    private const val F_MIN = 80.0
    private const val F_MAX = 6000.0

    /**
     * Hamming taper runs from 0.08 at both ends to 1.0 at the centre, damping leakage from the
     * frame edges.
     */
    private val hamming: FloatArray = FloatArray(FFT_SIZE) { i ->
        0.54f - cos(2.0 * Math.PI * i / (FFT_SIZE - 1)).toFloat() * 0.46f
    }

    private fun hzToMel(hz: Double): Double = 2595.0 * log10(1.0 + hz / 700.0)
    private fun melToHz(mel: Double): Double = 700.0 * (10.0.pow(mel / 2595.0) - 1.0)

    private val melFilters: Array<FloatArray> = buildMelFilters()

    private fun buildMelFilters(): Array<FloatArray> {
        val melMin = hzToMel(F_MIN)
        val melMax = hzToMel(F_MAX)
        // N_MEL+2 mel-spaced center/edge points
        val melPts = DoubleArray(N_MEL + 2) { i -> melMin + (melMax - melMin) * i / (N_MEL + 1) }
        // Edge points below become bins as 513·hz/16000, truncated: 80 Hz gives bin 2 and 6000 Hz
        // gives bin 192.
        val hzPts = DoubleArray(N_MEL + 2) { i -> melToHz(melPts[i]) }
        // Convert to FFT bin indices
        val binPts = IntArray(N_MEL + 2) { i ->
            ((FFT_BINS * 2 - 1) * hzPts[i] / AudioConfig.SAMPLE_RATE).toInt()
                .coerceIn(0, FFT_BINS - 1)
        }
        val filters = Array(N_MEL) { FloatArray(FFT_BINS) }
        for (m in 0 until N_MEL) {
            val left = binPts[m]; val center = binPts[m + 1]; val right = binPts[m + 2]
            // When two edge points share a bin, that slope covers no bins and stays zero.
            for (k in left until center) {
                if (center != left) filters[m][k] = (k - left).toFloat() / (center - left)
            }
            for (k in center until right) {
                if (right != center) filters[m][k] = (right - k).toFloat() / (right - center)
            }
        }
        return filters
    }

    /**
     * Compute one frame's log-mel features. `frame` holds 512 shorts
     * starting at `offset`.
     */
    fun frameFeatures(frame: ShortArray, offset: Int): FloatArray {
        val re = FloatArray(FFT_SIZE)
        val im = FloatArray(FFT_SIZE)
        for (i in 0 until FFT_SIZE) {
            // Samples are scaled to [-1, 1) before windowing; offset + 512 must not exceed
            // frame.size.
            re[i] = (frame[offset + i] / 32768f) * hamming[i]
        }
        // im starts at zero because the input is real. For real input the upper half of the
        // spectrum mirrors the lower, so only bins 0..256 are read afterwards.
        FFT.transform(re, im)
        // Power spectrum
        val power = FloatArray(FFT_BINS)
        for (k in 0 until FFT_BINS) {
            power[k] = re[k] * re[k] + im[k] * im[k]
        }
        // Mel-filterbank + log
        val out = FloatArray(N_MEL)
        for (m in 0 until N_MEL) {
            var sum = 0f
            val w = melFilters[m]
            for (k in 0 until FFT_BINS) sum += w[k] * power[k]
            // The floor keeps silent frames finite: zero energy gives ln(1e-10) ≈ -23.0 instead of
            // -infinity.
            out[m] = ln(max(sum, 1e-10f))
        }
        return out
    }

    /**
     * Compute features for an entire buffer with 50% overlap (hop = 256).
     * Returns one `FloatArray(26)` per frame.
     */
    fun sequence(pcm: ShortArray, fromSample: Int = 0, toSample: Int = pcm.size): Array<FloatArray> {
        val end = min(toSample, pcm.size)
        val frames = ArrayList<FloatArray>()
        var pos = fromSample
        // Only whole frames are taken. A 16000-sample buffer yields (16000 - 512) / 256 + 1 = 61
        // frames, and its last 128 samples go unused.
        while (pos + FFT_SIZE <= end) {
            frames.add(frameFeatures(pcm, pos))
            pos += AudioConfig.HOP_SIZE
        }
        return frames.toTypedArray()
    }

    /**
     * Cepstral Mean + Variance Normalization across all frames of a
     * sequence. Per-coefficient zero-mean, unit-variance.
     */
    fun cepstralNormalize(seq: Array<FloatArray>): Array<FloatArray> {
        // Empty input comes back as the same array.
        if (seq.isEmpty()) return seq
        val dim = seq[0].size
        val mean = FloatArray(dim)
        val std = FloatArray(dim)
        // Mean
        for (frame in seq) for (k in 0 until dim) mean[k] += frame[k]
        for (k in 0 until dim) mean[k] /= seq.size
        // Std
        for (frame in seq) for (k in 0 until dim) {
            val d = frame[k] - mean[k]; std[k] += d * d
        }
        // The 1e-3 floor stops a constant coefficient from dividing by zero, so a one-frame
        // sequence normalizes to all zeros.
        for (k in 0 until dim) std[k] = (Math.sqrt((std[k] / seq.size).toDouble()).toFloat()).coerceAtLeast(1e-3f)
        // Apply
        return Array(seq.size) { i ->
            val src = seq[i]
            FloatArray(dim) { k -> (src[k] - mean[k]) / std[k] }
        }
    }
}
