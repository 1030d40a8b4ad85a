package com.torritia.storeapk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Valoraciones: resumen, formulario y cada opinión

private fun starsText(stars: Int): String = "★".repeat(stars.coerceIn(0, 5)) + "☆".repeat(5 - stars.coerceIn(0, 5))

@Composable
internal fun RatingsSummary(
    avg: MutableState<Double?>,
    count: MutableState<Int?>,
    rLoading: MutableState<Boolean>,
    rError: MutableState<String?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Valoraciones", style = MaterialTheme.typography.titleMedium)
        val a = avg.value ?: 0.0
        when {
            rLoading.value -> CircularProgressIndicator()
            rError.value != null -> Text("Error: ${rError.value}", color = MaterialTheme.colorScheme.error)
            else -> Text("${"%.1f".format(a)} ${starsText(a.roundToInt())} · ${count.value ?: 0} valoraciones")
        }
    }
}

@Composable
internal fun RatingItem(r: Rating) {
    val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(r.ts * 1000))
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("${starsText(r.stars)}  ${r.nick?.takeIf { it.isNotBlank() } ?: "Anónimo"} · $date", fontWeight = FontWeight.Bold)
        r.comment?.takeIf { it.isNotBlank() }?.let { Text(it) }
    }
}

/**
 * Opens the rating form; a rating that the server takes writes the new summary and closes it.
 */
@Composable
internal fun RateButton(app: AppItem, avg: MutableState<Double?>, count: MutableState<Int?>) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    val nick = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    val stars = remember { mutableStateOf(5) }
    if (!open) {
        OutlinedButton(onClick = { open = true }) { Text("Valorar") }
        return
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row {
                (1..5).forEach { i ->
                    IconButton(onClick = { stars.value = i }) {
                        Icon(
                            Icons.Filled.Star,
                            contentDescription = "$i estrellas",
                            tint = if (i <= stars.value) Color(0xFFF9A825) else Color(0xFFBDBDBD)
                        )
                    }
                }
            }
            OutlinedTextField(nick.value, { nick.value = it }, label = { Text("Nick") }, singleLine = true)
            OutlinedTextField(comment.value, { comment.value = it }, label = { Text("Comentario") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { open = false }) { Text("Cerrar") }
                Button(onClick = {
                    val request = RateRequest(
                        slug = app.slug,
                        stars = stars.value,
                        comment = comment.value.trim().ifBlank { null },
                        nick = nick.value.trim().ifBlank { null },
                        device = hashedDeviceId(ctx)
                    )
                    // postRating shows toasts, which need the main thread.
                    scope.launch(Dispatchers.Main) {
                        postRating(provideApi(), request, ctx, app, { a, c ->
                            avg.value = a
                            count.value = c
                            open = false
                        }, nick, comment, stars)
                    }
                }) { Text("Enviar") }
            }
        }
    }
}
