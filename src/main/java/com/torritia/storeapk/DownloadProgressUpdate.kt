package com.torritia.storeapk

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class DownloadProgressUpdate(
    private val state: MutableState<DownloadUiState>,
    private val bytesCopied: Ref.LongRef,
    private val total: Long
) {
    suspend operator fun invoke() {
        // copy keeps localUri and any other fields. bytes is read from the shared ref when the update
        // runs.
        val cur = state.value
        state.value = cur.copy(
            phase = Phase.DOWNLOADING,
            bytes = bytesCopied.element,
            total = total
        )
    }
}
