/*
 * Payload of StoreApi.getRatings for one slug: count, average and rating items.
 */
package com.torritia.storeapk

data class RatingsResponse(
    val slug: String,
    val count: Int,
    val avg: Double,
    val items: List<Rating>
)
