/*
 * One entry of RatingsResponse.items; device is nullable and defaults to null.
 */
package com.torritia.storeapk

data class Rating(
    val stars: Int,
    val comment: String?,
    val nick: String?,
    val ts: Long,
    val device: String? = null
)
