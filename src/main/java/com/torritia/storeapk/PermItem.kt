/*
 * Holds a permission name with an optional reason for it.
 */
package com.torritia.storeapk

data class PermItem(val name: String, val why: String? = null)
