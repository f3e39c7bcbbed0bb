/*
 * Shared capture settings: 16 kHz mono 16-bit PCM, where a 512-sample frame spans 32 ms.
 */
package com.brinelin.marco.audio

import android.media.AudioFormat

object AudioConfig {
    const val SAMPLE_RATE = 16_000
    const val FRAME_SIZE = 512
    const val HOP_SIZE = 256
    const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
    const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
}
