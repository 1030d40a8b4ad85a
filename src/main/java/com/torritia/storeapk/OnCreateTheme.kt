/*
 * Wraps the activity's details screen for one app in a light Material 3 theme with a green primary
 * colour and white backgrounds.
 */
package com.torritia.storeapk

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class OnCreateTheme(
    val activity: ValoracionActivity,
    val app: AppItem
) {

    @Composable
    operator fun invoke() {
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = Color(0xFF1E8E3E),
                onPrimary = Color.White,
                background = Color.White,
                onBackground = Color(0xFF111418),
                surface = Color.White,
                onSurface = Color(0xFF111418),
                surfaceVariant = Color(0xFFF2F4F7),
                onSurfaceVariant = Color(0xFF5D6B7A)
            )
        ) {
            // DetailsScreen is called on the activity, so the app shown is the one passed when
            // this object was built.
            activity.DetailsScreen(app)
        }
    }
}
