/*
 * Runs as a WorkManager coroutine worker that fetches the store's app list, compares each item's
 * remote versionCode with the version code of the installed package, and posts one notification
 * per app that is behind. Per-slug timestamps in the "update_notif_prefs" preferences enforce a
 * 12-hour cooldown: canNotify is checked before posting and markNotified is written after it. Each
 * notification opens ValoracionActivity with the item serialized to JSON. When an image can be
 * downloaded and decoded, it is added as a large icon and a big picture. Any exception during the
 * pass makes WorkManager retry the whole check.
 */
package com.torritia.storeapk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.TaskStackBuilder
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateCheckWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    private val api = provideApi()
    private val cache = DownloadCache(appContext)
    private val moshi = com.squareup.moshi.Moshi.Builder()
        .addLast(com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory())
        .build()

    // Anti-spam por app (slug)
    private val notifPrefs = applicationContext.getSharedPreferences(NOTIF_PREFS, Context.MODE_PRIVATE)

    private val http = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .build()

    private companion object {
        private const val NOTIF_PREFS = "update_notif_prefs"
        private const val NOTIF_COOLDOWN_HOURS = 12
    }

    // --- helpers anti-spam ---
    private fun canNotify(slug: String, cooldownHours: Int = NOTIF_COOLDOWN_HOURS): Boolean {
        // A missing key reads as 0, so a slug that was never notified always passes the check.
        val last = notifPrefs.getLong("ts_$slug", 0L)
        // Example: last notified at 10:00 and now 21:00 gives 11 h, which is below 12 h, so this
        // returns false. A cooldown of 0 always passes.
        return (System.currentTimeMillis() - last) >= TimeUnit.HOURS.toMillis(cooldownHours.toLong())
    }
    private fun markNotified(slug: String) {
        notifPrefs.edit().putLong("ts_$slug", System.currentTimeMillis()).apply()
    }

    // Android 13+ puede requerir permiso POST_NOTIFICATIONS
    private fun canPostNotifications(): Boolean {
        // Below API 33 this returns true without checking; on 33 and later it asks whether
        // notifications are enabled for the app.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) true
        else NotificationManagerCompat.from(applicationContext).areNotificationsEnabled()
    }

    private fun ensureNotifChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = applicationContext.getSystemService(NotificationManager::class.java)
            val ch = NotificationChannel(
                "updates_channel",
                "Actualizaciones de apps",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = "Avisos cuando haya nuevas versiones en la tienda" }
            // Registering an existing channel id again does not duplicate it, so this can run on
            // every pass.
            nm.createNotificationChannel(ch)
        }
    }

    // cargar imagen desde URL para largeIcon
    private fun fetchBitmap(url: String, maxSize: Int = 512): Bitmap? {
        // This is a blocking call on the worker's thread. Any failure, whether from the network or
        // decoding, yields null, and the notification is then posted without an image.
        return try {
            val req = Request.Builder().url(url).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val bytes = resp.body?.bytes() ?: return null
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // With inJustDecodeBounds set, this call only fills outWidth and outHeight and
                // returns no bitmap.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                var inSample = 1
                // Example: a 2000x1000 image with maxSize 512 goes through inSample 2 (1000x500,
                // still too wide) and stops at 4, which decodes to about 500x250. If the bounds
                // could not be read they are -1, and the loop does not run.
                while (opts.outWidth / inSample > maxSize || opts.outHeight / inSample > maxSize) {
                    inSample *= 2
                }
                val real = BitmapFactory.Options().apply { inSampleSize = inSample }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, real)
            }
        } catch (_: Throwable) { null }
    }

    override suspend fun doWork(): Result {
        return try {
            ensureNotifChannel()

            val res = api.getApps()
            res.items.forEach { item ->
                val pkg = item.packageName ?: SLUG_TO_PACKAGE[item.slug]
                val remoteVc = item.versionCode
                if (pkg == null || remoteVc == null) return@forEach

                val installedVc = installedVersionCode(applicationContext, pkg)
                // A package that is not installed (null) or has an equal version code counts as
                // having no update.
                val hasUpdate = installedVc?.let { it < remoteVc } ?: false

                // markNotified runs only after a notification is shown, so a pass with
                // notifications disabled does not start the cooldown.
                if (hasUpdate && canNotify(item.slug) && canPostNotifications()) {
                    showUpdateNotification(item)
                    markNotified(item.slug)
                }
            }
            Result.success()
        } catch (_: Throwable) {
            // An exception from any item aborts the remaining items. Items already notified in
            // this pass are covered by their cooldown when the retry runs.
            Result.retry()
        }
    }

    private fun showUpdateNotification(item: AppItem) {
        // Pasar app al detalle vía Intent extra
        val payload = moshi.adapter(AppItem::class.java).toJson(item)

        val intent = Intent(applicationContext, ValoracionActivity::class.java).apply {
            putExtra("app_json", payload)
        }
        // Masking the sign bit makes the code non-negative. The same slug reuses the same
        // PendingIntent, and FLAG_UPDATE_CURRENT replaces its JSON extra.
        val requestCode = item.slug.hashCode() and 0x7fffffff
        val pending = TaskStackBuilder.create(applicationContext).run {
            // The back stack is built from the activity's declared parent, so pressing back from
            // the detail screen does not leave the app.
            addNextIntentWithParentStack(intent)
            getPendingIntent(requestCode, pendingIntentFlags())
        }

        // largeIcon (puede ser null si no hay URL o falla descarga)
        val icon = item.icon ?: iconUrlFor(item)
        val bmp = icon?.let { fetchBitmap(it, 512) }

        val builder = NotificationCompat.Builder(applicationContext, "updates_channel")
            .setSmallIcon(appIcon())
            .setContentTitle("Actualizacion: ${item.title}")
            .setContentText("Nueva version disponible. Toca para ver detalles.")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        if (bmp != null) {
            builder.setLargeIcon(bmp)
            builder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(bmp)
                    .bigLargeIcon(null as Bitmap?) // oculta el largeIcon cuando expandes
            )
        }

        // The id depends only on the slug, so a later notification for the same app replaces the
        // earlier one.
        val notifId = (item.slug.hashCode() and 0x7fffffff) + 100000
        with(NotificationManagerCompat.from(applicationContext)) {
            try {
                // This repeats the permission check because enablement can change during the image
                // download; a SecurityException is swallowed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || areNotificationsEnabled()) {
                    notify(notifId, builder.build())
                }
            } catch (_: SecurityException) { /* sin permiso en 33+ */ }
        }
    }

    private fun appIcon(): Int {
        // usa el mismo icono de tu app en notificaciones
        return com.torritia.storeapk.R.mipmap.ic_launcher
    }

    private fun pendingIntentFlags(): Int =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
