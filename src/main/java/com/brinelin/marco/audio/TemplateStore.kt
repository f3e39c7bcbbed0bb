package com.brinelin.marco.audio

import android.content.Context
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Three local slots per command type (PHRASE, WHISTLE). Each slot stores a
 * raw PCM recording; `compile` turns the saved recordings into features.
 *
 * Storage is one little-endian PCM_16 file per slot in
 * `filesDir/templates/<kind>-<idx>.pcm`.
 */
class TemplateStore(ctx: Context) {

    enum class Kind { PHRASE, WHISTLE }

    private val dir = File(ctx.filesDir, "templates").apply { mkdirs() }

    /**
     * The index is not checked here; count and clear only look at slots 0..2.
     */
    fun pathFor(kind: Kind, index: Int): File =
        File(dir, "${kind.name.lowercase()}-$index.pcm")

    fun savePcm(kind: Kind, index: Int, pcm: ShortArray) {
        val f = pathFor(kind, index)
        val buf = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (s in pcm) buf.putShort(s)
        f.writeBytes(buf.array())
    }

    fun loadPcm(kind: Kind, index: Int): ShortArray? {
        val f = pathFor(kind, index)
        if (!f.exists()) return null
        val bb = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // An odd trailing byte is dropped, and an empty file yields an empty array.
        val out = ShortArray(bb.remaining() / 2)
        bb.asShortBuffer().get(out)
        return out
    }

    fun has(kind: Kind, index: Int): Boolean = pathFor(kind, index).exists()
    fun count(kind: Kind): Int = (0 until 3).count { has(kind, it) }

    fun clear(kind: Kind) {
        for (idx in 0 until 3) pathFor(kind, idx).delete()
    }

    /** Compile every saved recording into live-ready features. */
    fun compile(): Compiled {
        val phrases = ArrayList<Array<FloatArray>>()
        val whistles = ArrayList<FloatArray>()

        for (i in 0 until 3) {
            loadPcm(Kind.PHRASE, i)?.let { pcm ->
                val trimmed = trim(pcm)
                // 1024 samples is the minimum for three 512-sample frames at hop 256.
                if (trimmed.size >= 1024) {
                    val seq = MelFeatures.sequence(trimmed)
                    val normalized = MelFeatures.cepstralNormalize(seq)
                    if (normalized.isNotEmpty()) phrases.add(normalized)
                }
            }
            loadPcm(Kind.WHISTLE, i)?.let { pcm ->
                val trimmed = trim(pcm)
                if (trimmed.size >= 1024) {
                    val hz = PitchTracker.contour(trimmed)
                    val st = PitchTracker.toSemitoneContour(hz)
                    // An all-NaN contour (fewer than 4 voiced frames) is still non-empty and gets
                    // added.
                    if (st.isNotEmpty()) whistles.add(st)
                }
            }
        }
        return Compiled(phrases, whistles)
    }

    /**
     * Strip leading/trailing silence from a saved template using a
     * dynamic threshold (fraction of peak block energy), measured over
     * non-overlapping 512-sample blocks.
     */
    private fun trim(pcm: ShortArray): ShortArray {
        // Recordings under 2048 samples (four blocks) are returned unchanged.
        if (pcm.size < 2048) return pcm
        // A trailing partial block is never measured, and a trimmed range always ends on a block
        // boundary.
        val hops = pcm.size / 512
        val energies = FloatArray(hops)
        for (h in 0 until hops) {
            var sum = 0.0
            for (i in 0 until 512) {
                val v = pcm[h * 512 + i] / 32768f
                sum += (v * v).toDouble()
            }
            energies[h] = Math.sqrt(sum / 512).toFloat()
        }
        val peak = energies.max()
        val threshold = peak * 0.15f   // 15% of peak
        var startH = 0
        // If all blocks are silent, the threshold is 0, nothing falls below it, and every full
        // block is kept.
        while (startH < hops && energies[startH] < threshold) startH++
        var endH = hops - 1
        while (endH > startH && energies[endH] < threshold) endH--
        // Pad the kept range by two blocks on each side
        startH = (startH - 2).coerceAtLeast(0)
        // endH is inclusive, so +3 is one block to make it exclusive plus two blocks of padding.
        // For example, loud blocks 5..12 of 20 keep blocks 3..14, which is samples 1536 until
        // 7680.
        endH = (endH + 3).coerceAtMost(hops)
        val startSample = startH * 512
        val endSample = (endH * 512).coerceAtMost(pcm.size)
        // If the padded range is under 1024 samples, the untrimmed recording is returned instead.
        if (endSample - startSample < 1024) return pcm
        return pcm.copyOfRange(startSample, endSample)
    }

    data class Compiled(
        val phraseFeatures: List<Array<FloatArray>>,
        val whistleContours: List<FloatArray>,
    )
}
