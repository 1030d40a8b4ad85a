/*
 * Body returned by StoreApi.sendRating; only ok is required, and every other field is nullable
 * with a null default.
 */
package com.torritia.storeapk

data class RateAck(
    val ok: Boolean,
    val count: Int? = null,
    val avg: Double? = null,
    val code: String? = null,
    val msg: String? = null,
    val reason: String? = null,
    val until_ts: Long? = null,
    val until_iso: String? = null,
    val until_human: String? = null
)
