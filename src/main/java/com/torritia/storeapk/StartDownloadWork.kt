/*
 * Streams an HTTP response into a file in chunks, writing progress, then success or failure, into
 * a Compose state on the main thread. Whatever the outcome, the app's slug is finally dropped from
 * the activity's download scopes.
 */
package com.torritia.storeapk

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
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
        // execute blocks this coroutine's thread, and use closes the response on every path.
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
            val body = resp.body ?: throw Exception("Body vacío")
            // Prefer the size known from the catalogue, then the server's Content-Length
            val total = when {
                // Example: a size of 0 and a Content-Length of 5000 give 5000, and if neither is
                // known the total is -1.
                app.size > 0L -> app.size
                body.contentLength() > 0L -> body.contentLength()
                else -> -1L
            }
            outFile.outputStream().use { out ->
                val buf = ByteArray(256 * 1024)
                // Shared by reference so each progress update reads the current byte count.
                val done = Ref.LongRef()
                body.byteStream().use { input ->
                    while (isActive) {
                        val read = input.read(buf)
                        if (read == -1) break
                        out.write(buf, 0, read)
                        done.element += read
                        withContext(Dispatchers.Main) { DownloadProgressUpdate(state, done, total)() }
                    }
                    out.flush()
                }
            }
            val uri = Uri.fromFile(outFile).toString()
            withContext(Dispatchers.Main) { DownloadSuccessUpdate(state, total, uri)() }
        }
    } catch (t: Throwable) {
        withContext(Dispatchers.Main) {
            // A throwable without a message falls back to a fixed text.
            state.value = DownloadUiState(phase = Phase.FAILED, error = t.message ?: "Fallo de descarga")
        }
    } finally {
        // Runs after success, failure or cancellation alike.
        activity.downloadScopes.remove(app.slug)
    }
}
