/*
 * Shows the given primary label as plain text inside a row.
 */
package com.torritia.storeapk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.HeaderCardPrimaryLabel(primaryLabel: String) {
    Text(primaryLabel)
}
