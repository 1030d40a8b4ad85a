/*
 * Renders an app's details page as one lazily built vertical list, fed by shared MutableState
 * holders whose values are read during composition, so a change to any of them recomposes the
 * list. Items come in a fixed order: the header, an error line when the details error is
 * non-blank, each details section whose data is present, the ratings summary, the rate button, one
 * row per rating and a closing 24dp spacer. The same holders are handed on to child composables,
 * which read them directly.
 */
package com.torritia.storeapk

import androidx.compose.foundation.LocalOverscrollConfiguration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds state holders rather than plain values; invoke reads .value on each composition, so
 * assigning to these holders is what updates the screen.
 */
internal class DetailsScreenContent(
    private val app: AppItem,
    private val pkgResolved: String,
    private val isInstalled: Boolean,
    private val needsUpdate: Boolean,
    private val activity: ValoracionActivity,
    private val ctx: ValoracionActivity,
    private val dState: MutableState<DownloadUiState>,
    private val details: MutableState<AppDetails?>,
    private val avg: MutableState<Double?>,
    private val count: MutableState<Int?>,
    private val installs: MutableState<Int?>,
    private val dError: MutableState<String?>,
    private val rLoading: MutableState<Boolean>,
    private val rError: MutableState<String?>,
    private val ratings: MutableState<List<Rating>>
) {

    /**
     * pv pads the whole list from outside, while the 16dp content padding sits inside the
     * scrollable area.
     */
    @Composable
    operator fun invoke(pv: PaddingValues) {
        // Disable the overscroll effect
        CompositionLocalProvider(
            LocalOverscrollConfiguration provides null
        ) {
            LazyColumn(
                modifier = Modifier
                    .padding(pv)
                    .fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // Header
                item {
                    // Receives the holders themselves, not snapshots, so it follows download
                    // state, details and rating figures as they change.
                    AppHeader(
                        app = app,
                        resolvedPackage = pkgResolved,
                        isInstalled = isInstalled,
                        needsUpdate = needsUpdate,
                        dlState = dState,
                        activity = activity,
                        ctx = ctx,
                        details = details,
                        avg = avg,
                        count = count,
                        installs = installs
                    )
                }

                // Details error, if any
                if (dError.value?.isNotBlank() == true) item { ErrorMessage(dError) }

                // Details content
                details.value?.let { d ->
                    if (!d.long_description.isNullOrBlank()) {
                        // Reached only once details is non-null; each section gets its own item
                        // only when its field is neither null nor blank or empty, so absent data
                        // adds no gap.
                        item { LongDescription(d) }
                    }
                    if (!d.features.isNullOrEmpty()) {
                        item { Features(d) }
                    }
                    if (!d.screenshots.isNullOrEmpty()) {
                        // Screenshots and links also receive ctx, the activity.
                        item { Screenshots(d, ctx) }
                    }
                    if (!d.links.isNullOrEmpty()) {
                        item { Links(d, ctx) }
                    }
                    if (!d.changelog.isNullOrEmpty()) {
                        item { Changelog(d) }
                    }
                    if (!d.permissions.isNullOrEmpty()) {
                        item { Permissions(d) }
                    }
                    if (!d.faqs.isNullOrEmpty()) {
                        // Faqs is the last details section; the rating blocks below render whether
                        // or not details has loaded.
                        item { Faqs(d) }
                    }
                }

                // Ratings summary
                item { RatingsSummary(avg, count, rLoading, rError) }

                // Rate button
                item { RateButton(app, avg, count) }

                // Latest ratings
                items(ratings.value) { r ->
                    RatingItem(r)
                }

                // Bottom spacer
                item { Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}
