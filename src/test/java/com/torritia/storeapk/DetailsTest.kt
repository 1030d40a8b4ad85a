/*
 * Exercises ValoracionActivity, the details and rating screen, which opens with an app serialized
 * into the app_json extra. Each test starts a stub server whose routes answer details, ratings,
 * installs, APK downloads or rating posts. It then waits for texts through awaitMain, which keeps
 * the main looper running while the screen loads. The tests cover the rendered sections, the
 * details error, a header download through to install, a failed download, and the rating form's
 * success and refusal paths. server is lateinit, so every test must assign it before stop runs.
 */
package com.torritia.storeapk

import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<StoreApp>()
    private lateinit var server: MockWebServer
    private var scenario: ActivityScenario<ValoracionActivity>? = null

    @After
    fun stop() {
        scenario?.close()
        server.shutdown()
    }

    /**
     * Serializes the item with storeMoshi's AppItem adapter into the app_json extra that the
     * activity reads the app from.
     */
    private fun open(app: AppItem) {
        val intent = Intent(ctx, ValoracionActivity::class.java)
            .putExtra("app_json", storeMoshi.adapter(AppItem::class.java).toJson(app))
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * A substring match, so a label only has to occur inside a longer text node.
     */
    private fun waitFor(text: String) =
        awaitMain { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsTheSectionsOfTheServersDetails() {
        server = storeServer(
            "GET api/details.php" to json(
                """{"slug":"notas","long_description":"Notas sin conexión","features":["Etiquetas"],
                "changelog":[{"version":"1.3","date":"2026-11-02","changes":["Arreglos"]}],
                "permissions":[{"name":"CAMERA","why":"Para el flash"}],"faqs":[{"q":"¿Gratis?","a":"Sí"}]}"""
            ),
            "GET api/ratings.php" to json("""{"slug":"notas","count":2,"avg":4.5,"items":[{"stars":4,"comment":"Útil","nick":null,"ts":1}]}"""),
            "GET api/installs.php" to json("""{"app":"notas","installs":7}""")
        )
        open(appItem("notas", "Notas"))
        waitFor("Notas sin conexión")
        // Each expected piece is scrolled to inside the scrollable list, because items far down
        // may not be composed until reached. performScrollToNode fails if the text never appears.
        // A null nick must show as Anónimo, and avg 4.5 over count 2 heads the summary.
        listOf("• Etiquetas", "1.3 · 2026-11-02", "Para el flash", "¿Gratis?", "7 descargas", "4.5 ★★★★★ · 2 valoraciones", "Anónimo")
            .forEach { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it, substring = true)) }
    }

    @Test
    fun showsTheDetailsErrorWhenTheServerFails() {
        server = storeServer("GET api/details.php" to json("", 500))
        open(appItem("notas", "Notas"))
        waitFor("No se pudo cargar la información")
    }

    @Test
    fun headerDownloadReachesInstallWithTheFileAndCacheWritten() {
        // The server streams the sample APK's bytes as the download, so the saved file can be
        // compared with it byte for byte.
        server = storeServer("GET apks/notas.apk" to { MockResponse().setBody(Buffer().write(sampleApk.readBytes())) })
        // The item's download field holds the full URL on this stub server, so the header button
        // fetches from it directly.
        open(appItem("notas", "Notas", download = server.url("/apks/notas.apk").toString()))
        rule.onNodeWithText("Descargar").performClick()
        waitFor("Instalar")
        // The cache is written on the main thread just after the button turns to Instalar.
        awaitMain { DownloadCache(ctx).get("notas") != null }
        val file = File(ctx.getExternalFilesDir(null), "notas.apk")
        assertTrue(sampleApk.readBytes().contentEquals(file.readBytes()))
        assertEquals(file.path, DownloadCache(ctx).get("notas")!!.path)
        assertEquals("org.ejemplo.notas", PackageIndex(ctx).get("notas"))
    }

    @Test
    fun headerDownloadAnswered404ShowsItsError() {
        // No routes, so every request, the APK included, gets the dispatcher's 404.
        server = storeServer()
        open(appItem("notas", "Notas", download = server.url("/apks/notas.apk").toString()))
        rule.onNodeWithText("Descargar").performClick()
        waitFor("HTTP 404")
    }

    /**
     * Serves a ratings summary that switches from zero to one rating once a post arrives, then
     * opens the form, types a nick and sends it, with post answering the POST. It returns after
     * the first toast, which the app shows on both success and refusal.
     */
    private fun rate(post: (okhttp3.mockwebserver.RecordedRequest) -> MockResponse) {
        // Flipped by the POST handler, which runs on the server's thread, so the next GET returns
        // the summary with the sent rating.
        var posted = false
        server = storeServer(
            "GET api/ratings.php" to { json(if (posted) """{"slug":"notas","count":1,"avg":4.0,"items":[]}""" else """{"slug":"notas","count":0,"avg":0,"items":[]}""")(it) },
            "POST api/ratings.php" to { posted = true; post(it) }
        )
        open(appItem("notas", "Notas"))
        // Waiting for 0 valoraciones confirms the first summary loaded before the form is used.
        waitFor("0 valoraciones")
        rule.onNodeWithText("Valorar").performScrollTo().performClick()
        rule.onNodeWithText("Nick").performTextInput("ana")
        rule.onNodeWithText("Enviar").performScrollTo().performClick()
        awaitMain { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun aSentRatingUpdatesTheSummaryAndClosesTheForm() {
        rate { r ->
            assertTrue(r.body.readUtf8().let { it.contains("\"stars\":5") && it.contains("\"nick\":\"ana\"") && it.contains("\"device\":\"") })
            MockResponse().setBody("""{"ok":true,"count":1,"avg":4.0}""")
        }
        // avg 4.0 is drawn as four filled stars and one empty one.
        waitFor("4.0 ★★★★☆ · 1 valoraciones")
        rule.onNodeWithText("Enviar").assertDoesNotExist()
    }

    @Test
    fun theServersRefusalsShowAsPostRatingWordsThem() {
        // A 403 with code blocked: the toast must join the reason and, on a second line, the
        // until_ts time as a UTC date.
        rate(json("""{"ok":false,"code":"blocked","reason":"Spam","until_ts":4102444800}""", 403))
        assertEquals("Bloqueado: Spam\nHasta: 2100-01-01 00:00 UTC", ShadowToast.getTextOfLatestToast())

        // The form stays open after a refusal. Resetting toasts and swapping in a server, which
        // also saves its address, lets it send again, and a status-200 reply with ok false must
        // show its msg as the toast.
        ShadowToast.reset()
        server.shutdown()
        server = storeServer("POST api/ratings.php" to json("""{"ok":false,"msg":"Las estrellas van de 1 a 5"}"""))
        rule.onNodeWithText("Enviar").performClick()
        awaitMain { ShadowToast.getTextOfLatestToast() == "Las estrellas van de 1 a 5" }
    }
}
