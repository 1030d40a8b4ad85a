package com.torritia.storeapk

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Una app del catálogo: datos, valoración y la acción que toca según su estado
@Composable
internal fun AppRow(
    item: AppItem,
    state: DownloadUiState,
    cached: CachedEntry?,
    isInstalled: Boolean,
    packageName: String,
    rating: Double?,
    ratingCount: Int?,
    installsCount: Int?,
    onStartDownload: () -> Unit,
    onCancel: () -> Unit,
    onInstall: () -> Unit,
    onOpen: () -> Boolean,
    onDetails: () -> Unit
) {
    val ctx = LocalContext.current
    val needsUpdate = isInstalled && hasNewerVersion(ctx, packageName, item)
    val label = primaryLabel(state, cached != null, isInstalled, needsUpdate)
    Card(Modifier.fillMaxWidth().clickable(onClick = onDetails)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(model = item.icon, contentDescription = item.title, modifier = Modifier.size(56.dp))
            Column(
                Modifier.weight(1f).padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text(item.title, style = MaterialTheme.typography.titleMedium)
                Text(listOfNotNull(item.developer, item.category).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                Text("v${item.version ?: "?"} · ${formatSize(item.size)}", style = MaterialTheme.typography.bodySmall)
                Text(
                    "★ ${rating?.let { "%.1f".format(it) } ?: "–"} (${ratingCount ?: 0}) · ${installsCount ?: 0} descargas",
                    style = MaterialTheme.typography.bodySmall
                )
                if (state.busy) {
                    Text(if (state.total > 0) "${state.percent}%" else "Descargando…", style = MaterialTheme.typography.bodySmall)
                    LinearProgressIndicator(progress = { state.percent / 100f }, modifier = Modifier.fillMaxWidth())
                }
                if (state.phase == Phase.FAILED) {
                    Text(state.error ?: "Error", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }
            }
            Button(onClick = {
                when (label) {
                    "Cancelar" -> onCancel()
                    "Abrir" -> onOpen()
                    "Instalar" -> onInstall()
                    else -> onStartDownload()
                }
            }) { Text(label) }
        }
    }
}
