/*
 * Checks that fetchDetails reaches whichever server storeServer saved as the app's setting, with
 * no URL passed in, and returns a triple of success flag, error text and parsed details.
 */
package com.torritia.storeapk

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {

    @Test
    fun fetchDetailsReadsTheSavedServerAndReportsFailures() = runBlocking {
        val server = storeServer(
            "GET api/details.php" to { r ->
                if (r.requestUrl!!.queryParameter("slug") == "notas") json("""{"slug":"notas","features":["Rápida"]}""")(r)
                else json("""{"error":"app desconocida"}""", 404)(r)
            }
        )
        val (ok, error, details) = fetchDetails("notas")
        assertTrue(ok)
        assertNull(error)
        assertEquals(listOf("Rápida"), details!!.features)

        // Any slug but notas gets the 404 branch, so the failure carries no details and an error
        // text that contains the status code.
        val missing = fetchDetails("otra")
        assertFalse(missing.first)
        assertTrue(missing.second!!.contains("404"))
        assertNull(missing.third)
        server.shutdown()
    }
}
