package com.brinelin.marco.ui

import androidx.compose.runtime.MutableState
import com.brinelin.marco.audio.TemplateStore
import kotlinx.coroutines.delay

/** Re-record phrase: after a short pause, drop the stored phrase template and reopen the recording dialog. */
internal suspend fun clearPhraseAfterDelay(
    store: TemplateStore,
    showRecordingDialog: MutableState<TemplateStore.Kind?>,
) {
    // Waits 150 ms first; if the coroutine is cancelled during the pause, nothing is cleared.
    delay(150)
    store.clear(TemplateStore.Kind.PHRASE)
    showRecordingDialog.value = TemplateStore.Kind.PHRASE
}
