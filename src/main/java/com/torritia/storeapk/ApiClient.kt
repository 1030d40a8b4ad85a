package com.torritia.storeapk

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

// Cliente del servidor de la tienda, en la dirección que guarda Ajustes
private const val SETTINGS_PREFS = "settings"
private const val KEY_SERVER = "server_url"

// slug -> packageName de las apps conocidas (ninguna por ahora)
val SLUG_TO_PACKAGE: Map<String, String> = emptyMap()

val storeMoshi: Moshi = Moshi.Builder()
    .addLast(KotlinJsonAdapterFactory())
    .build()

/**
 * The saved address always ends in "/", as Retrofit's base url needs; without one, the default
 * from resources.
 */
fun serverUrl(ctx: Context = StoreApp.instance): String =
    ctx.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getString(KEY_SERVER, null)
        ?: ctx.getString(R.string.default_server_url)

fun saveServerUrl(ctx: Context, url: String) {
    ctx.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit()
        .putString(KEY_SERVER, url.trimEnd('/') + "/").apply()
}

// A new client per call, so a changed address takes effect on the next screen or check.
fun provideApi(): StoreApi = Retrofit.Builder()
    .baseUrl(serverUrl())
    .addConverterFactory(MoshiConverterFactory.create(storeMoshi))
    .build()
    .create(StoreApi::class.java)

fun iconUrlFor(item: AppItem): String = "${serverUrl()}icons/${item.slug}.png"

/**
 * ok is false, with the reason, when the server fails or its answer is not AppDetails.
 */
suspend fun fetchDetails(slug: String): Triple<Boolean, String?, AppDetails?> =
    try {
        Triple(true, null, provideApi().getDetails(slug))
    } catch (e: Throwable) {
        Triple(false, "No se pudo cargar la información: ${e.message}", null)
    }

// null when the count can't be read, so the screen shows a dash instead of 0.
suspend fun fetchInstalls(slug: String): Int? =
    runCatching { provideApi().getInstalls(slug).installs }.getOrNull()
