/*
 * Pairs a question string with its answer string as a value.
 */
package com.torritia.storeapk

data class FaqItem(
    val q: String,
    val a: String
)
