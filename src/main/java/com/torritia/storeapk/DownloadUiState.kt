/*
 * Holds one download's progress and phase, deriving a whole percentage and a busy flag.
 */
package com.torritia.storeapk

data class DownloadUiState(
    val id: Long = -1L,
    val bytes: Long = 0L,
    val total: Long = -1L,
    val phase: Phase = Phase.IDLE,
    val localUri: String? = null,
    val error: String? = null
) {
    val percent: Int
        get() = if (total > 0) ((bytes * 100.0) / total).toInt() else 0

    val busy: Boolean
        get() = phase == Phase.QUEUED || phase == Phase.DOWNLOADING
}
