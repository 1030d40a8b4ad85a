/*
 * Describes one app list entry, parsed from JSON by a Moshi-generated adapter.
 */
package com.torritia.storeapk

import com.squareup.moshi.JsonClass

/**
 * Non-null fields must be present in the JSON; packageName and versionCode default to null.
 */
@JsonClass(generateAdapter = true)
data class AppItem(
    val name: String,
    val title: String,
    val slug: String,
    val category: String,
    val size: Long,
    val mtime: Long,
    val download: String,
    val icon: String?,
    val screens: List<String>?,
    val description: String?,
    val developer: String?,
    val version: String?,
    // campos opcionales
    val packageName: String? = null,
    val versionCode: Long? = null
)
