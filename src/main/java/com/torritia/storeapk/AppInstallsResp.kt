/*
 * Carries an app's install count, parsed from JSON by Moshi.
 */
package com.torritia.storeapk

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class AppInstallsResp(val app: String, val installs: Int)
