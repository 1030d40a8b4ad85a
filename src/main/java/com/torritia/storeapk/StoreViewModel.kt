/*
 * Holds the store screen's state as Compose snapshot state, so the UI recomposes when values
 * change. The catalog loads once per load() call in viewModelScope, with loading and error set
 * around the request. Ratings and install counts are fetched lazily per slug and cached in maps.
 * Installed status per package is cached once PackageManager confirms it.
 */
package com.torritia.storeapk

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class StoreViewModel : ViewModel() {
    private val api = provideApi()

    var apps by mutableStateOf<List<AppItem>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set

    // --- Estado de descargas ---
    val downloads = mutableStateMapOf<String, DownloadUiState>()

    // --- Apps instaladas por packageName ---
    val installedPkgs = mutableStateMapOf<String, Boolean>()

    // --- Ratings / instalaciones por slug ---
    val ratingBySlug = mutableStateMapOf<String, Pair<Double, Int>>()
    val installsByApp = mutableStateMapOf<String, Int>()

    fun load() {
        viewModelScope.launch {
            loading = true; error = null
            try {
                val res = api.getApps()

                val seenSlugs = mutableSetOf<String>()
                // Drops later items whose slug matches an earlier one ignoring case, so "Chat"
                // then "chat" keeps only the first.
                val unique = res.items.filter {
                    seenSlugs.add(it.slug.lowercase())
                }

                apps = unique
            } catch (e: Throwable) {
                // A failure with no message falls back to a fixed network-error text.
                error = e.message ?: "Error de red"
            } finally {
                loading = false
            }
        }
    }

    fun fetchMeta(slug: String) {
        // Only successful fetches fill the map, so a failed request leaves the key absent and a
        // later call retries it.
        if (!ratingBySlug.containsKey(slug)) {
            viewModelScope.launch {
                runCatching { api.getRatings(slug) }.onSuccess { rs ->
                    ratingBySlug[slug] = rs.avg to rs.count
                }
            }
        }
        if (!installsByApp.containsKey(slug)) {
            viewModelScope.launch {
                runCatching { api.getInstalls(slug, "all") }.onSuccess { ins ->
                    installsByApp[slug] = ins.installs
                }
            }
        }
    }

    // --- Helpers expuestos ---

    fun updateInstalled(pkg: String) {
        installedPkgs[pkg] = true
    }

    fun isInstalledFor(item: AppItem, ctx: Context, resolvedPkg: String?): Boolean {
        // resolvedPkg takes precedence over the item's own package name; with both null the app
        // counts as not installed.
        val pkg = resolvedPkg ?: item.packageName ?: return false
        if (installedPkgs[pkg] == true) return true
        val installed = runCatching {
            // This call throws when the package is absent, which runCatching turns into false.
            ctx.packageManager.getPackageInfo(pkg, 0)
            true
        }.getOrDefault(false)
        // Only positive results are cached, so a missing package is checked again on every call.
        if (installed) {
            installedPkgs[pkg] = true
        }
        return installed
    }
}
