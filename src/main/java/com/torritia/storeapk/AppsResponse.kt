/*
 * Wraps the app list; items is empty when the key is missing.
 */
package com.torritia.storeapk

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppsResponse(val items: List<AppItem> = emptyList())
