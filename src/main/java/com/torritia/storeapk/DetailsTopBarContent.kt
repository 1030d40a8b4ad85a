/*
 * Draws the details screen's top bar, with a one-line title and a back arrow that finishes the
 * hosting activity. The bar stays white even when content scrolls under it, and its title and icon
 * use the theme's onSurface color.
 */
package com.torritia.storeapk

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow

internal class DetailsTopBarContent(
    private val screenTitle: String,
    private val activity: ValoracionActivity
) {
    /**
     * The opt-in is required because TopAppBar is marked experimental in Material3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Long titles are cut to one line and end with an ellipsis.
        TopAppBar(
            title = { Text(screenTitle, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = {
                IconButton(onClick = { activity.finish() }) {
                    // Accessibility services read the content description aloud for this icon-only
                    // button.
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Atrás"
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = Color.White,
                scrolledContainerColor = Color.White,
                navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                titleContentColor = MaterialTheme.colorScheme.onSurface
            )
        )
    }
}
