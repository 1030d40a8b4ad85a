/*
 * Holds the shared test fixtures: a stub HTTP server routed by method and path, helpers that build
 * its JSON replies and app entries, the sample APK, and a wait that keeps the main looper running
 * while polling a condition.
 */
package com.torritia.storeapk

import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

// Servidor de pruebas: responde por "MÉTODO ruta" (404 lo demás) y la app apunta a él por su ajuste
internal fun storeServer(vararg routes: Pair<String, (RecordedRequest) -> MockResponse>): MockWebServer {
    val server = MockWebServer()
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            // Keys drop the leading slash and the query, e.g. GET /api/details.php?slug=notas
            // becomes GET api/details.php, and the first matching route wins.
            val key = "${request.method} ${request.requestUrl!!.encodedPath.trimStart('/')}"
            return routes.firstOrNull { it.first == key }?.second?.invoke(request) ?: MockResponse().setResponseCode(404)
        }
    }
    server.start()
    // Saving the address here points the app at this server, so the server must be created before
    // the activity or worker under test runs.
    saveServerUrl(ApplicationProvider.getApplicationContext(), server.url("/").toString())
    return server
}

/**
 * Returns a handler rather than a response, so it fits straight into a route or can be called with
 * the request inside another handler.
 */
internal fun json(body: String, code: Int = 200): (RecordedRequest) -> MockResponse =
    { MockResponse().setResponseCode(code).setBody(body) }

internal fun appJson(slug: String, title: String, pkg: String? = null, download: String = "http://localhost/$slug.apk") =
    """{"name":"$slug.apk","title":"$title","slug":"$slug","category":"Herramientas","size":545,"mtime":1000,
    "download":"$download","icon":null,"screens":null,"description":null,"developer":"Luz Libre","version":"1.0",
    "packageName":${pkg?.let { "\"$it\"" }},"versionCode":3}"""

internal fun appItem(slug: String, title: String, pkg: String? = null, download: String = "http://localhost/$slug.apk"): AppItem =
    storeMoshi.adapter(AppItem::class.java).fromJson(appJson(slug, title, pkg, download))!!

// A real minimal APK of the stub server, which names its package
internal val sampleApk = java.io.File("stubs/data/apks/notas.apk")

// Runs the main looper, where the app's coroutines resume, until cond holds (5 s at most)
internal fun awaitMain(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!cond()) {
        // Throws IllegalStateException once 5 s have passed. Otherwise each pass idles the looper
        // so posted work runs before the condition is checked again.
        check(System.currentTimeMillis() < end) { "Condición no cumplida en 5 s" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
