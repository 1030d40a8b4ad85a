/*
 * Checks the settings screen. A blank address is refused with an error and leaves the saved one
 * unchanged. A valid address is saved with its trailing slash, then MainActivity is reopened and
 * loads the catalogue from that address.
 */
package com.torritia.storeapk

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<StoreApp>()

    @Test
    fun refusesABlankAddressAndTheSavedOneIsWhereTheCatalogueLoadsFrom() {
        val server = storeServer("GET api/apps.php" to json("""{"items":[${appJson("linterna", "Linterna")}]}"""))
        // The stub server's address, saved by storeServer, is kept before an unreachable address
        // replaces it, so the later save can be checked to restore it.
        val address = serverUrl(app)
        saveServerUrl(app, "http://localhost:1/")
        ActivityScenario.launch(SettingsActivity::class.java).use {
            rule.onNodeWithText("Servidor de la tienda").performTextReplacement(" ")
            rule.onNodeWithText("Guardar").performClick()
            rule.onNodeWithText("Dirección no válida", substring = true).assertExists()
            assertEquals("http://localhost:1/", serverUrl(app))

            // Typed without its trailing slash, yet serverUrl must return it with one.
            rule.onNodeWithText("Servidor de la tienda").performTextReplacement(address.trimEnd('/'))
            rule.onNodeWithText("Guardar").performClick()
        }
        val reopened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, reopened.component!!.className)
        assertEquals(address, serverUrl(app))
        // Relaunches the exact intent the settings screen started, with its flags cleared, to
        // prove the catalogue now loads from the saved server.
        ActivityScenario.launch<MainActivity>(reopened.setFlags(0)).use {
            awaitMain { rule.onAllNodesWithText("Linterna").fetchSemanticsNodes().isNotEmpty() }
        }
        server.shutdown()
    }
}
