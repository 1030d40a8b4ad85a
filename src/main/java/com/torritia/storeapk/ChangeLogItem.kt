/*
 * Holds one changelog version entry; date and changes may be null.
 */
package com.torritia.storeapk

data class ChangeLogItem(
    val version: String,
    val date: String? = null,
    val changes: List<String>? = null
)
