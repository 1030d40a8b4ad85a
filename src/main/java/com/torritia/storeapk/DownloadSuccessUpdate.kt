/*
 * Marks the download as finished, keeping the other fields of the current state and recording the
 * file uri.
 */
package com.torritia.storeapk

import androidx.compose.runtime.MutableState

internal class DownloadSuccessUpdate(
    private val state: MutableState<DownloadUiState>,
    private val total: Long,
    private val uri: String
) {
    suspend operator fun invoke() {
        val cur = state.value
        // A non-positive total keeps earlier bytes.
        state.value = cur.copy(
            phase = Phase.SUCCESS,
            bytes = if (total > 0) total else cur.bytes,
            total = total,
            localUri = uri
        )
    }
}
