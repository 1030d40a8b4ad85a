package com.torritia.storeapk

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

// Secciones del detalle, en el orden que les da DetailsScreenContent

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

@Composable
internal fun ErrorMessage(dError: MutableState<String?>) {
    Text(dError.value.orEmpty(), color = MaterialTheme.colorScheme.error)
}

@Composable
internal fun LongDescription(d: AppDetails) = Section("Descripción") {
    Text(d.long_description.orEmpty())
}

@Composable
internal fun Features(d: AppDetails) = Section("Características") {
    d.features.orEmpty().forEach { Text("• $it") }
}

@Composable
internal fun Screenshots(d: AppDetails, ctx: Context) = Section("Capturas") {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(d.screenshots.orEmpty()) { url ->
            AsyncImage(model = url, contentDescription = "Captura", modifier = Modifier.size(140.dp, 250.dp))
        }
    }
}

@Composable
internal fun Links(d: AppDetails, ctx: Context) = Section("Enlaces") {
    d.links.orEmpty().forEach { link ->
        Text(
            link.label,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.clickable {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url)))
            }
        )
    }
}

@Composable
internal fun Changelog(d: AppDetails) = Section("Novedades") {
    d.changelog.orEmpty().forEach { c ->
        Text(listOfNotNull(c.version, c.date).joinToString(" · "), fontWeight = FontWeight.Bold)
        c.changes.orEmpty().forEach { Text("• $it") }
    }
}

@Composable
internal fun Permissions(d: AppDetails) = Section("Permisos") {
    d.permissions.orEmpty().forEach { p ->
        Text(p.name, fontWeight = FontWeight.Bold)
        p.why?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
internal fun Faqs(d: AppDetails) = Section("Preguntas frecuentes") {
    d.faqs.orEmpty().forEach { f ->
        Text(f.q, fontWeight = FontWeight.Bold)
        Text(f.a)
    }
}
