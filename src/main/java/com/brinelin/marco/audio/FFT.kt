/*
 * Computes an in-place discrete Fourier transform of a complex signal held as separate real and
 * imaginary arrays. Entries are first reordered by bit-reversed index, then combined in butterfly
 * passes whose block length doubles from 2 up to n.
 */
package com.brinelin.marco.audio

import kotlin.math.cos
import kotlin.math.sin

/**
 * Minimal in-place Cooley-Tukey radix-2 FFT.
 * Size must be a power of 2. No external dependencies.
 */
object FFT {

    /** Apply an in-place FFT. [re] and [im] must have the same power-of-2 length. */
    fun transform(re: FloatArray, im: FloatArray) {
        val n = re.size
        // Lengths 0 and 1 pass this check and leave both arrays unchanged.
        require((n and (n - 1)) == 0) { "FFT length must be power of two" }

        // Bit-reversal permutation
        var j = 0
        // j holds i's bit-reversed index and steps by a mirrored carry; for n = 8 and i = 1, j
        // becomes 4.
        for (i in 1 until n) {
            var bit = n shr 1
            while ((j and bit) != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            // Swapping only when i < j exchanges each pair once, since a second swap would undo
            // it.
            if (i < j) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }

        var len = 2
        while (len <= n) {
            val halfLen = len / 2
            // The negative angle gives the forward transform's twiddle factor.
            val theta = -2.0 * Math.PI / len
            val wRe = cos(theta).toFloat()
            val wIm = sin(theta).toFloat()
            var p = 0
            while (p < n) {
                var cwRe = 1f
                var cwIm = 0f
                for (k in 0 until halfLen) {
                    val a = p + k
                    val b = p + k + halfLen
                    val tRe = re[b] * cwRe - im[b] * cwIm
                    val tIm = re[b] * cwIm + im[b] * cwRe
                    re[b] = re[a] - tRe
                    im[b] = im[a] - tIm
                    re[a] = re[a] + tRe
                    im[a] = im[a] + tIm
                    // newRe is held aside so that cwIm is computed from the old cwRe.
                    val newRe = cwRe * wRe - cwIm * wIm
                    cwIm = cwRe * wIm + cwIm * wRe
                    cwRe = newRe
                }
                p += len
            }
            len = len shl 1
        }
    }
}
