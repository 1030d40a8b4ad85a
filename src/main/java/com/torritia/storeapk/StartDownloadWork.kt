package com.torritia.storeapk

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun CoroutineScope.startDownloadWork(
    client: OkHttpClient,
    request: Request,
    activity: ValoracionActivity,
    app: AppItem,
    outFile: File,
    state: MutableState<DownloadUiState>
) {
    try {
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
            val body = resp.body ?: throw Exception("Body vacío")
            // Prefer the size known from the catalogue, then the server's Content-Length
            val total = when {
                app.size > 0L -> app.size
                body.contentLength() > 0L -> body.contentLength()
                else -> -1L
            }
            outFile.outputStream().use { out ->
                val buf = ByteArray(256 * 1024)
                var done = 0L
                body.byteStream().use { input ->
                    while (isActive) {
                        val read = input.read(buf)
                        if (read == -1) break
                        out.write(buf, 0, read)
                        done += read
                        withContext(Dispatchers.Main) {
                            state.value = state.value.copy(progressBytes = done, totalBytes = total, phase = Phase.DOWNLOADING)
                        }
                    }
                    out.flush()
                }
            }
            val uri = Uri.fromFile(outFile).toString()
            withContext(Dispatchers.Main) {
                state.value = state.value.copy(phase = Phase.DONE, totalBytes = total, progressBytes = total, filePath = uri)
            }
        }
    } catch (t: Throwable) {
        withContext(Dispatchers.Main) {
            state.value = DownloadUiState(phase = Phase.FAILED, errorMsg = t.message ?: "Fallo de descarga")
        }
    } finally {
        activity.downloadScopes.remove(app.slug)
    }
}
