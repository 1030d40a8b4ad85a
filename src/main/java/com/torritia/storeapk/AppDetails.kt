/*
 * Holds one app's detail record, parsed from JSON through a Moshi-generated adapter.
 */
package com.torritia.storeapk

import com.squareup.moshi.JsonClass

/**
 * Only slug is required; the other fields default to null when absent.
 */
@JsonClass(generateAdapter = true)
data class AppDetails(
    val slug: String,
    val title: String? = null,
    val subtitle: String? = null,
    val developer: String? = null,
    val long_description: String? = null,
    val features: List<String>? = null,
    val screenshots: List<String>? = null,
    val links: List<LinkItem>? = null,
    val changelog: List<ChangeLogItem>? = null,
    val permissions: List<PermItem>? = null,
    val faqs: List<FaqItem>? = null
)
