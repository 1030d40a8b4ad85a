/*
 * Carries an app string together with its integer install count.
 */
package com.torritia.storeapk

data class InstallsResponse(
    val app: String,
    val installs: Int
)
