/*
 * Adds one lazy-list row per app, built from the view model's download state, cached entry,
 * installed check and rating data. The row's callbacks go back to the caller with the item, slug
 * or package bound.
 */
package com.torritia.storeapk

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.LaunchedEffect

// Filas de la tienda: una AppRow por cada app de la lista
internal fun LazyListScope.storeItems(
    apps: List<AppItem>,
    vm: StoreViewModel,
    getCached: (String) -> CachedEntry?,
    resolvePkg: (slug: String) -> String,
    ctx: Context,
    onStartDownload: (AppItem) -> Unit,
    onCancel: (AppItem) -> Unit,
    onInstall: (String, DownloadUiState) -> Unit,
    onOpen: (String) -> Boolean,
    onDetails: (AppItem) -> Unit
) {
    items(apps) { item ->
        val state = vm.downloads[item.slug] ?: DownloadUiState()
        val cached = getCached(item.slug)

        // Lookup order is the item's own field, then the static slug map, then resolvePkg, which
        // must return a non-null name.
        val pkg = item.packageName
            ?: SLUG_TO_PACKAGE[item.slug]
            ?: resolvePkg(item.slug)

        val isInstalled = vm.isInstalledFor(item, ctx, pkg)

        // Carga la valoración y las instalaciones una vez por slug
        LaunchedEffect(item.slug) { vm.fetchMeta(item.slug) }

        // The first element is the average and the second is the count; both are null while no
        // entry exists for the slug.
        val meta = vm.ratingBySlug[item.slug]
        val avg = meta?.first
        val cnt = meta?.second
        val installs = vm.installsByApp[item.slug]

        // The lambdas capture this pass's values, so install receives the state read when the row
        // was composed.
        AppRow(
            item = item,
            state = state,
            cached = cached,
            isInstalled = isInstalled,
            packageName = pkg,
            rating = avg,
            ratingCount = cnt,
            installsCount = installs,
            onStartDownload = { onStartDownload(item) },
            onCancel = { onCancel(item) },
            onInstall = { onInstall(item.slug, state) },
            onOpen = { onOpen(pkg) },
            onDetails = { onDetails(item) }
        )
    }
}
