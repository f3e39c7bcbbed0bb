package com.brinelin.marco.audio

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Dynamic Time Warping distance between two sequences of mel/short-time feature
 * vectors. Uses Euclidean distance between frames and a Sakoe-Chiba band.
 *
 * This is basic, well-known DTW — no machine learning involved.
 */
object DTW {
    /**
     * Returns a DTW distance between [a] and [b], normalized by their combined length.
     * Lower = more similar. Returns [Float.POSITIVE_INFINITY] if either input empty.
     */
    fun distance(a: Array<FloatArray>, b: Array<FloatArray>, band: Int = 20): Float {
        if (a.isEmpty() || b.isEmpty()) return Float.POSITIVE_INFINITY
        val m = a.size
        val n = b.size
        // The band grows to at least |m - n| + 4 so row m can still reach column n; e.g. m=30,
        // n=70 gives w=44, not 20.
        val w = max(band, abs(m - n) + 4)
        var prev = FloatArray(n + 1) { Float.POSITIVE_INFINITY }
        var cur = FloatArray(n + 1) { Float.POSITIVE_INFINITY }
        // Only cell (0,0) is zero, so every path starts by aligning the first frames of both
        // sequences.
        prev[0] = 0f
        for (i in 1..m) {
            cur[0] = Float.POSITIVE_INFINITY
            val jStart = max(i - w, 1)
            val jEnd = min(i + w, n)
            // After the swap cur holds the row from two steps back, so cells outside the band are
            // reset to infinity rather than reused.
            for (j in 1..(jStart - 1)) cur[j] = Float.POSITIVE_INFINITY
            for (j in jStart..jEnd) {
                val cost = euclidean(a[i - 1], b[j - 1])
                cur[j] = cost + min(prev[j - 1], min(prev[j], cur[j - 1]))
            }
            for (j in (jEnd + 1)..n) cur[j] = Float.POSITIVE_INFINITY
            val tmp = prev; prev = cur; cur = tmp
        }
        // Dividing by m + n keeps scores comparable across lengths; a path cost of 120 over 40 +
        // 60 frames gives 1.2.
        return prev[n] / (m + n).toFloat()
    }

    /** Same as [distance] but for scalar 1-D sequences (e.g. whistle contour). */
    fun distance1d(a: FloatArray, b: FloatArray, band: Int = 25): Float {
        if (a.isEmpty() || b.isEmpty()) return Float.POSITIVE_INFINITY
        val m = a.size
        val n = b.size
        // Same band widening and row handling as distance.
        val w = max(band, abs(m - n) + 4)
        var prev = FloatArray(n + 1) { Float.POSITIVE_INFINITY }
        var cur = FloatArray(n + 1) { Float.POSITIVE_INFINITY }
        prev[0] = 0f
        for (i in 1..m) {
            cur[0] = Float.POSITIVE_INFINITY
            val jStart = max(i - w, 1)
            val jEnd = min(i + w, n)
            for (j in 1..(jStart - 1)) cur[j] = Float.POSITIVE_INFINITY
            for (j in jStart..jEnd) {
                val va = a[i - 1]
                val vb = b[j - 1]
                // Range-gapped pitch cost:
                // - Both unvoiced (NaN): cheap 0.5
                // - One unvoiced, other voiced: expensive 6.0
                // - Both voiced: squared semitone difference.
                val cost = when {
                    va.isNaN() && vb.isNaN() -> 0.5f
                    va.isNaN() || vb.isNaN() -> 6.0f
                    else -> (va - vb) * (va - vb)
                }
                cur[j] = cost + min(prev[j - 1], min(prev[j], cur[j - 1]))
            }
            for (j in (jEnd + 1)..n) cur[j] = Float.POSITIVE_INFINITY
            val tmp = prev; prev = cur; cur = tmp
        }
        return prev[n] / (m + n).toFloat()
    }

    private fun euclidean(a: FloatArray, b: FloatArray): Float {
        var s = 0f
        // Frames of unequal length are compared over their shared leading coefficients only.
        val n = minOf(a.size, b.size)
        for (i in 0 until n) {
            val d = a[i] - b[i]
            s += d * d
        }
        return sqrt(s)
    }
}
