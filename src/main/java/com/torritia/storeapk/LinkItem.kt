/*
 * Pairs a display label with a URL string as a value.
 */
package com.torritia.storeapk

data class LinkItem(
    val label: String,
    val url: String
)
