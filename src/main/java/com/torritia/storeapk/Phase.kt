/*
 * Names the states a download can be in, idle through canceled.
 */
package com.torritia.storeapk

enum class Phase { IDLE, QUEUED, DOWNLOADING, SUCCESS, FAILED, CANCELED }
