package com.torritia.storeapk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

// Detalle de una app: información, descarga y valoraciones
class ValoracionActivity : ComponentActivity() {

    // Descargas en curso desde la cabecera: slug -> su scope, que Cancelar cancela
    val downloadScopes = mutableMapOf<String, CoroutineScope>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = intent.getStringExtra("app_json")?.let {
            runCatching { storeMoshi.adapter(AppItem::class.java).fromJson(it) }.getOrNull()
        }
        if (app == null) {
            finish()
            return
        }
        setContent { OnCreateTheme(this, app)() }
    }

    @Composable
    fun DetailsScreen(app: AppItem) {
        val dState = remember { mutableStateOf(DownloadUiState()) }
        val details = remember { mutableStateOf<AppDetails?>(null) }
        val avg = remember { mutableStateOf<Double?>(null) }
        val count = remember { mutableStateOf<Int?>(null) }
        val installs = remember { mutableStateOf<Int?>(null) }
        val dError = remember { mutableStateOf<String?>(null) }
        val rLoading = remember { mutableStateOf(false) }
        val rError = remember { mutableStateOf<String?>(null) }
        val ratings = remember { mutableStateOf<List<Rating>>(emptyList()) }
        LaunchedEffect(app.slug) {
            DetailsScreenLoadBlock(
                this, app, details, dError, rLoading, rError, provideApi(), ratings, avg, count, installs
            )()
        }

        // Resolved as the catalogue resolves it; read on each pass, so a finished download counts.
        val index = PackageIndex(this)
        val pkg = app.packageName ?: SLUG_TO_PACKAGE[app.slug] ?: index.get(app.slug) ?: ""
        val isInstalled = index.isInstalled(this, pkg)
        val needsUpdate = isInstalled && hasNewerVersion(this, pkg, app)
        Scaffold(topBar = { DetailsTopBarContent(app.title, this)() }) { pv ->
            DetailsScreenContent(
                app, pkg, isInstalled, needsUpdate, this, this,
                dState, details, avg, count, installs, dError, rLoading, rError, ratings
            )(pv)
        }
    }
}
