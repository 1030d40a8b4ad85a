/*
 * Runs as a coroutine worker on the IO dispatcher that fetches the store's app list and notifies
 * once for each remote mtime per app. An app counts as updated when its cached download is older
 * than the remote mtime, or when it is installed and the install mtime recorded in the
 * "update_checker" preferences is older. After posting, that remote mtime is stored under the
 * slug, and later passes skip it until the mtime grows. getForegroundInfo supplies the
 * notification used when WorkManager runs the work in the foreground.
 */
package com.torritia.storeapk

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import kotlin.math.absoluteValue

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This is the same channel id UpdateCheckWorker uses, so both workers post into one channel.
 */
private const val CHANNEL_ID = "updates_channel"
private const val CHANNEL_NAME = "Actualizaciones de apps"
private const val CHANNEL_DESC = "Avisos cuando hay nuevas versiones disponibles"

class UpdateCheckerWorker(
    private val ctx: Context,
    params: WorkerParameters
) : CoroutineWorker(ctx, params) {

    /**
     * The lazy fields defer the API, Moshi, cache and preferences setup until doWork first touches
     * them on the IO thread.
     */
    private val api: StoreApi by lazy { provideApi() }

    private val moshi by lazy {
        com.squareup.moshi.Moshi.Builder()
            .addLast(KotlinJsonAdapterFactory())
            .build()
    }

    private val cache by lazy { DownloadCache(ctx) }
    private val prefs by lazy {
        ctx.getSharedPreferences("update_checker", Context.MODE_PRIVATE)
    }

    /**
     * Preferences reads and package manager lookups block, which is why the whole pass runs on
     * Dispatchers.IO.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            ensureChannel()

            val remote = api.getApps().items

            for (app in remote) {
                // hasUpdateFor runs first; wasNotified is read only for apps that appear updated.
                if (hasUpdateFor(app) && !wasNotified(app)) {
                    notifyUpdate(app)
                    markNotified(app)
                }
            }

            Result.success()
        } catch (_: Throwable) {
            Result.retry()
        }
    }

    private fun hasUpdateFor(remote: AppItem): Boolean {
        // 1) ¿Tenemos en caché una mtime más vieja que la remota?
        val local = cache.get(remote.slug)
        // Example: a cached mtime of 100 against a remote 150 returns true. A null cache entry
        // falls through to the installed check.
        if (local != null && local.mtime < remote.mtime) return true

        // 2) ¿Está instalada y la versión remota es más nueva?
        if (isInstalledAndOlder(remote)) return true
        return false
    }

    private fun isInstalledAndOlder(remote: AppItem): Boolean {
        // Without a packageName there is no slug fallback here; the item never counts as
        // installed.
        val pkg = remote.packageName ?: return false
        val pm = ctx.packageManager
        // getPackageInfo throws for a package that is not installed, and any exception is treated
        // the same way.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, 0)
            }
        } catch (_: Throwable) {
            // No instalada
            return false
        }

        // mtime de lo instalado, guardada en prefs al instalar (-1 si no existe)
        val installedLocal = prefs.getLong("installed_mtime_${remote.slug}", -1L)
        // A missing key reads as -1, and 0 also fails the lower bound, so only a recorded positive
        // mtime can qualify. Example: stored 200 and remote 250 gives true.
        return 1L <= installedLocal && installedLocal < remote.mtime
    }

    private fun notifyUpdate(remote: AppItem) {
        val payload = moshi.adapter(AppItem::class.java).toJson(remote)
        val intent = Intent(ctx, ValoracionActivity::class.java).apply {
            putExtra("app_json", payload)
        }

        val pi = PendingIntent.getActivity(
            ctx,
            remote.slug.hashCode().absoluteValue,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val contentText = "${remote.title} tiene una nueva versión"
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download_done) // cambia por tu ícono
            .setContentTitle("Actualización disponible")
            .setContentText(contentText)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(contentText)
            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()

        with(NotificationManagerCompat.from(ctx)) {
            // Android 13+ requiere permiso POST_NOTIFICATIONS en manifest
            notify(remote.slug.hashCode().absoluteValue, notif)
        }
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = CHANNEL_DESC }
            nm.createNotificationChannel(channel)
        }
    }

    private fun wasNotified(remote: AppItem): Boolean {
        val last = prefs.getLong("notified_mtime_${remote.slug}", -1L)
        // Example: after notifying for mtime 150, a remote mtime that is still 150 is skipped,
        // while 200 notifies again. A missing key (-1) never blocks a non-negative mtime.
        return last >= remote.mtime
    }

    private fun markNotified(remote: AppItem) {
        // This stores the remote mtime rather than the current time, so the dedupe is tied to the
        // version and not to a cooldown.
        prefs.edit().putLong("notified_mtime_${remote.slug}", remote.mtime).apply()
    }

    // (Opcional) si algún día necesitas ser expedited:
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val n = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Buscando actualizaciones…")
            .setContentText("Comprobando nuevas versiones")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // Uses a fixed id of 1001 with low priority.
        return ForegroundInfo(1001, n)
    }
}
