/*
 * Body that StoreApi.sendRating posts; comment and nick may be null.
 */
package com.torritia.storeapk

data class RateRequest(
    val slug: String,
    val stars: Int,
    val comment: String?,
    val nick: String?,
    val device: String
)
