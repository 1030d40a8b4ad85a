/*
 * Sends a rating through StoreApi and reports the outcome as a Toast. A failed HTTP response has
 * its error body parsed as RateAck, and a successful one is read as a body with an ok flag. Both
 * paths turn a "blocked" code into a ban message that uses hastaTexto. The summary is fetched
 * again after an accepted post. Only when that fetch succeeds are onPosted called and the name,
 * comment and stars states reset.
 */
package com.torritia.storeapk

import android.content.Context
import androidx.compose.runtime.MutableState
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

suspend fun postRating(
    api: StoreApi,
    request: RateRequest,
    ctx: Context,
    app: AppItem,
    onPosted: (avg: Double, count: Int) -> Unit,
    nameState: MutableState<String>,
    commentState: MutableState<String>,
    starsState: MutableState<Int>,
) {
    try {
        val resp = api.sendRating(request)
        if (!resp.isSuccessful) {
            val raw = resp.errorBody()?.string().orEmpty()
            val moshi = Moshi.Builder()
                .addLast(KotlinJsonAdapterFactory())
                .build()
            val adapter = moshi.adapter(RateAck::class.java)
            // An empty or malformed error body makes parsing throw or return null, so ack is null
            // and the message falls back to the raw text or the HTTP status.
            val ack = runCatching { adapter.fromJson(raw) }.getOrNull()

            val msg = if (ack?.code == "blocked") {
                "Bloqueado: ${ack.reason?.takeIf { it.isNotBlank() } ?: "sin motivo"}\nHasta: ${hastaTexto(ack.until_ts, ack.until_human)}"
            } else {
                ack?.msg?.takeIf { it.isNotBlank() } ?: run {
                    if (raw.isNotBlank()) "Error ${resp.code()}: $raw" else "Error ${resp.code()} ${resp.message()}"
                }
            }
            android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_LONG).show()
            return
        }

        val body = resp.body()
        if (body?.ok == true) {

            // If this refresh fails, the form keeps its values and onPosted is not called, even
            // though the rating was accepted.
            val refresh = runCatching { api.getRatings(app.slug) }
            refresh.onSuccess { summary ->
                onPosted(if (summary.count > 0) summary.avg else 0.0, summary.count)
                nameState.value = ""
                commentState.value = ""
                // Stars reset to 5, not 0.
                starsState.value = 5
                android.widget.Toast.makeText(ctx, "¡Gracias por tu valoración!", android.widget.Toast.LENGTH_SHORT).show()
            }.onFailure {
                android.widget.Toast.makeText(ctx, "Enviado, pero no se pudo refrescar: ${it.message}", android.widget.Toast.LENGTH_LONG).show()
            }
        } else {
            val msg = if (body?.code == "blocked") {
                "Bloqueado: ${body.reason?.takeIf { it.isNotBlank() } ?: "sin motivo"}\nHasta: ${hastaTexto(body.until_ts, body.until_human)}"
            } else {
                body?.msg ?: "No se pudo enviar."
            }
            android.widget.Toast.makeText(ctx, msg, android.widget.Toast.LENGTH_LONG).show()
        }
    } catch (e: Throwable) {
        android.widget.Toast.makeText(ctx, "Error de red: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
    }
}

// untilTs is in epoch seconds
private fun hastaTexto(untilTs: Long?, untilHuman: String?): String {
    // Server-supplied human text wins over the timestamp. With neither, the ban is shown as
    // permanent.
    if (!untilHuman.isNullOrBlank()) return untilHuman
    if (untilTs != null && untilTs > 0) {
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm 'UTC'", Locale.getDefault())
        f.timeZone = TimeZone.getTimeZone("UTC")
        // Seconds are scaled to milliseconds for Date, so 60 formats as 1970-01-01 00:01 UTC.
        return f.format(Date(untilTs * 1000))
    }
    return "permanente"
}
