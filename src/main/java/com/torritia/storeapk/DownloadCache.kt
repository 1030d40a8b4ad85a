/*
 * Keeps a per-slug record of a downloaded file's path and mtime in private SharedPreferences,
 * writing and removing both keys together.
 */
package com.torritia.storeapk

import android.content.Context
import android.content.SharedPreferences

class DownloadCache(private val ctx: Context) {
    private val prefs: SharedPreferences = ctx.getSharedPreferences("apk_cache", Context.MODE_PRIVATE)

    fun put(entry: CachedEntry) {
        prefs.edit().putString("path_${entry.slug}", entry.path).putLong("mtime_${entry.slug}", entry.mtime).apply()
    }

    fun get(slug: String): CachedEntry? {
        val path = prefs.getString("path_$slug", null)
        val mtime = prefs.getLong("mtime_$slug", -1L)
        // Only a positive mtime counts as cached, so zero or absent reads as null; a missing path
        // becomes empty.
        return if (mtime > 0) CachedEntry(slug, path ?: "", mtime) else null
    }

    fun remove(slug: String) {
        prefs.edit().remove("path_$slug").remove("mtime_$slug").apply()
    }
}
