/*
 * Starts three independent coroutines on the given scope to fill the Compose state holders of an
 * app's details screen: details, ratings with their summary, and install count. Each coroutine
 * writes only its own states, so they can finish in any order and the UI updates as each one
 * lands. Calling invoke again launches new loads and leaves earlier ones running.
 */
package com.torritia.storeapk

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DetailsScreenLoadBlock(
    private val scope: CoroutineScope,
    private val app: AppItem,
    private val detailsState: MutableState<AppDetails?>,
    private val dErrorState: MutableState<String?>,
    private val rLoadingState: MutableState<Boolean>,
    private val rErrorState: MutableState<String?>,
    private val api: StoreApi,
    private val ratingsState: MutableState<List<Rating>>,
    private val avgState: MutableState<Double?>,
    private val countState: MutableState<Int?>,
    private val installsState: MutableState<Int?>
) {
    operator fun invoke() {
        // Load details
        scope.launch {
            val (ok, error, details) = fetchDetails(slug = app.slug)
            if (ok) {
                detailsState.value = details
            } else {
                // A failed fetch with a null error still shows this fallback message, so the error
                // state is never left null after a failure.
                dErrorState.value = error ?: "No se pudo cargar la información"
            }
        }
        // Load ratings + summary
        scope.launch {
            rLoadingState.value = true
            rErrorState.value = null
            try {
                val resp = api.getRatings(app.slug)
                ratingsState.value = resp.items
                // With zero ratings the average is forced to 0.0, whatever the response holds; for
                // example, a count of 0 gives an average of 0.0.
                avgState.value = if (resp.count > 0) resp.avg else 0.0
                countState.value = resp.count
            } catch (e: Throwable) {
                // The message can be null, so the error state may stay null even after a failure.
                rErrorState.value = e.message
            } finally {
                // Runs on both success and failure, so the loading flag always goes back to false.
                rLoadingState.value = false
            }
        }
        // Load downloads count for the app
        scope.launch {
            installsState.value = fetchInstalls(slug = app.slug)
        }
    }
}
