/*
 * Drives MainActivity's catalogue under Robolectric against a stub server that answers only the
 * apps list. The tests check how rows are listed, how a load failure is shown, and how a row's
 * button moves from download to install to open. Each test starts its own server before launching
 * the activity, because storeServer saves the address the app then loads from. stop tears both
 * down after each test. DownloadManager is shadowed, so the tests finish downloads by hand, and
 * they read started intents back from the application's shadow.
 */
package com.torritia.storeapk

import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CatalogueTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<StoreApp>()
    /**
     * Nullable so stop can run even when a test ends before assigning a server or scenario.
     */
    private var server: okhttp3.mockwebserver.MockWebServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        scenario?.close()
        server?.shutdown()
    }

    /**
     * Serves the given app JSON objects as the items list, launches the activity and waits up to 5
     * s for the first app's title to show, which proves the list was loaded and drawn. At least
     * one app is needed, since first() throws on none.
     */
    private fun launch(vararg apps: String) {
        server = storeServer("GET api/apps.php" to json("""{"items":[${apps.joinToString(",")}]}"""))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(5000) { rule.onAllNodesWithText(appRowTitle(apps.first())).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Takes the value of the first title field in one app's JSON, e.g. Notas for appJson("notas",
     * "Notas").
     */
    private fun appRowTitle(json: String) = Regex("\"title\":\"([^\"]+)\"").find(json)!!.groupValues[1]

    @Test
    fun showsTheServersAppsDroppingASlugThatDiffersOnlyInCase() {
        // The second slug equals the first except for case, so its row, titled Notas bis, must be
        // dropped while the first row and the unrelated row stay.
        launch(appJson("notas", "Notas"), appJson("Notas", "Notas bis"), appJson("linterna", "Linterna"))
        rule.onNodeWithText("Linterna").assertExists()
        rule.onNodeWithText("Notas bis").assertDoesNotExist()
    }

    @Test
    fun showsTheErrorAndRetriesWhenTheServerFails() {
        // An empty body with status 500: the screen must offer Reintentar and put the status code
        // in its error text.
        server = storeServer("GET api/apps.php" to json("", 500))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(5000) { rule.onAllNodesWithText("Reintentar").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("HTTP 500", substring = true).assertExists()
    }

    @Test
    fun aSuccessfulDownloadLeavesTheRowOnInstallWithTheCacheWritten() {
        launch(appJson("notas", "Notas"))
        rule.onNodeWithText("Descargar").performClick()
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The first queued request, which is the one the click on Descargar made.
        val request = dm.getRequest(0)
        // The shadow downloads nothing: the file is put where the request points
        sampleApk.copyTo(File(shadowOf(request).destination.path!!), overwrite = true)
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        // Marking the request successful and idling the main looper lets the app see the finished
        // download.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        rule.waitUntil(5000) { rule.onAllNodesWithText("Instalar").fetchSemanticsNodes().isNotEmpty() }
        // The app entry has no packageName, so the name PackageIndex holds must come from the
        // downloaded sample APK, and the cache must point at the file the request wrote.
        assertEquals(shadowOf(request).destination.path, DownloadCache(app).get("notas")!!.path)
        assertEquals("org.ejemplo.notas", PackageIndex(app).get("notas"))
    }

    @Test
    fun installAndOpenStartTheirIntents() {
        val apk = File(app.getExternalFilesDir(null), "notas.apk")
        sampleApk.copyTo(apk, overwrite = true)
        // Seeding the cache with an existing file makes the notas row start on Instalar without
        // any download.
        DownloadCache(app).put(CachedEntry("notas", apk.path, 1000))
        val pm = shadowOf(app.packageManager)
        // Installing linterna and registering a launcher activity for it makes its row offer Abrir
        // and gives the open intent a component to resolve to.
        pm.installPackage(PackageInfo().apply { packageName = "org.ejemplo.linterna"; longVersionCode = 3 })
        pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.ejemplo.linterna"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.ejemplo.linterna"; name = "Main" } }
        )
        launch(appJson("notas", "Notas"), appJson("linterna", "Linterna", pkg = "org.ejemplo.linterna"))

        rule.onNodeWithText("Instalar").performClick()
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is handed over as a content URI from the app's file provider with read
        // permission granted, not as a file path.
        assertEquals("content://com.torritia.storeapk.fileprovider/apks/notas.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        rule.onNodeWithText("Abrir").performClick()
        assertEquals("org.ejemplo.linterna", shadowOf(app).nextStartedActivity.component!!.packageName)
    }
}
