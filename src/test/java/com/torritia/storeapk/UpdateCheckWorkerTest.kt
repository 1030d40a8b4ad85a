/*
 * Tests UpdateCheckWorker. App start must have enqueued exactly one unique update_check work. A
 * direct run must notify only apps installed at a lower version code than the catalogue lists, and
 * a second run must stay quiet. The scheduled work is cancelled first, so only the worker the test
 * builds runs against the stub server.
 */
package com.torritia.storeapk

import android.app.NotificationManager
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateCheckWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<StoreApp>()

    /**
     * Builds a fresh worker and runs doWork on the test thread, so the check has finished when
     * this returns.
     */
    private fun check() = runBlocking { TestListenableWorkerBuilder<UpdateCheckWorker>(app).build().doWork() }

    @Test
    fun theAppStartSchedulesOneCheckThatNotifiesAnInstalledAppBehindOnceInItsCooldown() {
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("update_check").get().size)
        WorkManager.getInstance(app).cancelUniqueWork("update_check")

        val server = storeServer(
            "GET api/apps.php" to json(
                """{"items":[${appJson("notas", "Notas", pkg = "org.ejemplo.notas")},${appJson("linterna", "Linterna", pkg = "org.ejemplo.linterna")}]}"""
            )
        )
        // Installed at version 1 while the catalogue lists versionCode 3. linterna is left
        // uninstalled.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.ejemplo.notas"; longVersionCode = 1 })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(ListenableWorker.Result.success(), check())

        // Only notas is installed, and behind: linterna gets nothing
        val intent = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(ValoracionActivity::class.java.name, intent.component!!.className)
        assertEquals("notas", storeMoshi.adapter(AppItem::class.java).fromJson(intent.getStringExtra("app_json")!!)!!.slug)

        // Clearing the notifications and running the check again shows that the second run, inside
        // the cooldown, posts nothing new.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        check()
        assertTrue(notifications.allNotifications.isEmpty())
        server.shutdown()
    }
}
