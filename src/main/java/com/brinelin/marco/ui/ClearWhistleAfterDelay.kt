package com.brinelin.marco.ui

import androidx.compose.runtime.MutableState
import com.brinelin.marco.audio.TemplateStore
import kotlinx.coroutines.delay

/** Re-record whistle: after a short pause, drop the stored whistle template and reopen the recording dialog. */
internal suspend fun clearWhistleAfterDelay(
    store: TemplateStore,
    showRecordingDialog: MutableState<TemplateStore.Kind?>,
) {
    // Waits 150 ms first; cancelling the coroutine during the pause leaves the template and dialog
    // untouched.
    delay(150)
    store.clear(TemplateStore.Kind.WHISTLE)
    showRecordingDialog.value = TemplateStore.Kind.WHISTLE
}
