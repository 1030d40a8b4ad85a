/*
 * Reads app and device details and compares installed versions with catalogue entries. Most
 * helpers catch failures and return fallbacks such as "0", null or false.
 */
package com.torritia.storeapk

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.core.content.pm.PackageInfoCompat
import java.security.MessageDigest
import java.util.Locale

fun appVersionName(ctx: Context): String =
    try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "0"
    } catch (_: Throwable) {
        "0"
    }

/**
 * Blank parts are dropped, so one part gives no stray space and two blanks give "".
 */
fun deviceModel(): String =
    listOfNotNull(
        Build.MANUFACTURER?.trim()?.takeIf { it.isNotBlank() },
        Build.MODEL?.trim()?.takeIf { it.isNotBlank() }
    ).joinToString(" ").trim()

fun deviceLocaleTag(): String =
    try {
        Locale.getDefault().toLanguageTag()
    } catch (_: Throwable) {
        val l = Locale.getDefault()
        listOfNotNull(l.language, l.country.takeIf { it.isNotBlank() }).joinToString("-")
    }

fun hashedDeviceId(ctx: Context, salt: String = "ZB360_salt_v1"): String {
    // Without an ANDROID_ID, every such device hashes "unknown" and gets the same id.
    val aid = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
    return sha256Hex("$aid|$salt")
}

private fun sha256Hex(s: String): String {
    val md = MessageDigest.getInstance("SHA-256")
    val bytes = md.digest(s.toByteArray(Charsets.UTF_8))
    val sb = StringBuilder(bytes.size * 2)
    for (b in bytes) {
        // Masking maps signed bytes to 0..255, so -1 becomes 255 and prints as "ff".
        val i = b.toInt() and 0xff
        // Values below 16 are padded, so 10 prints "0a" and the result is always 64 characters.
        if (i < 0x10) sb.append('0')
        sb.append(Integer.toHexString(i))
    }
    return sb.toString()
}

// null when the package is not installed
fun installedVersionCode(ctx: Context, pkg: String): Long? =
    try {
        PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(pkg, 0))
    } catch (_: Throwable) {
        null
    }

// Installed with a lower versionCode than the catalogue's
fun hasNewerVersion(ctx: Context, pkg: String, item: AppItem): Boolean {
    // A missing catalogue code or an app that is not installed counts as not newer. Equal codes
    // also return false.
    val remote = item.versionCode ?: return false
    val installed = installedVersionCode(ctx, pkg) ?: return false
    return installed < remote
}
