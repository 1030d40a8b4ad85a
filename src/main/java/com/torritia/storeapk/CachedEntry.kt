/*
 * Pairs an app slug with a stored file path and its mtime.
 */
package com.torritia.storeapk

data class CachedEntry(val slug: String, val path: String, val mtime: Long)
