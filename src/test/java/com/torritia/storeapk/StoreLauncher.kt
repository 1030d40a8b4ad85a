/*
 * Opens the catalogue on a fixed 411 by 780 dp screen with native graphics, so drawing the window
 * produces real pixels. It waits on StoreViewModel's state rather than on a text, because the list
 * may end up empty or in error.
 */
package com.torritia.storeapk

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): Robolectric is its Android host here. Points the app's server setting
 * at -Dstore.server, opens the catalogue, waits until it is shown, prints the screen's texts and
 * writes target/screen.png. Surefire runs it only when named, so it is not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h780dp")
class StoreLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<StoreApp>()
        // Without the property, the address already saved is used.
        System.getProperty("store.server")?.let { saveServerUrl(app, it) }
        println("Servidor: ${serverUrl(app)}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val vm = ViewModelProvider(activity)[StoreViewModel::class.java]
                // Ends once loading is over with either apps or an error. awaitMain throws after 5
                // s, so a slow server stops the run.
                awaitMain { !vm.loading && (vm.apps.isNotEmpty() || vm.error != null) }
            }
            // Ratings, installs and icons load after the list
            val settle = System.currentTimeMillis() + 2000
            // A fixed 2 s pause that still keeps the main looper running, since awaitMain idles it
            // on every check.
            awaitMain { System.currentTimeMillis() > settle }
            // An empty substring matches every node that has text, and the unmerged tree keeps
            // each text as its own node instead of folding it into its parent's.
            rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .forEach { println(it.config[SemanticsProperties.Text].joinToString(" ")) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap takes the decor view's laid-out size, so the PNG covers the whole
                // window at the configured screen size.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Pantalla: target/screen.png")
        }
    }
}
