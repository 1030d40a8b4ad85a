/*
 * Maps store slugs to package names in private shared preferences under keys prefixed with "pkg_".
 * It also asks the package manager which package an APK file holds and whether a package is
 * installed.
 */
package com.torritia.storeapk

import android.content.Context
import android.net.Uri

// Índice simple: slug -> packageName
class PackageIndex(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("pkg_index", Context.MODE_PRIVATE)

    /**
     * apply() writes in the background, but get() sees the new value straight away.
     */
    fun set(slug: String, pkg: String) = prefs.edit().putString("pkg_$slug", pkg).apply()
    fun get(slug: String): String? = prefs.getString("pkg_$slug", null)
    fun remove(slug: String) = prefs.edit().remove("pkg_$slug").apply()

    fun resolveFromApk(context: Context, localUri: String): String? {
        // Only the URI's path is used, so a file URI is expected; a missing path or an unreadable
        // archive gives null.
        val path = Uri.parse(localUri).path ?: return null
        val pi = context.packageManager.getPackageArchiveInfo(path, 0) ?: return null
        pi.applicationInfo.sourceDir = path
        pi.applicationInfo.publicSourceDir = path
        return pi.packageName
    }
    /**
     * Any throwable, including package not found, counts as not installed.
     */
    fun isInstalled(context: Context, pkg: String): Boolean = try {
        context.packageManager.getPackageInfo(pkg, 0); true
    } catch (_: Throwable) { false }
}
