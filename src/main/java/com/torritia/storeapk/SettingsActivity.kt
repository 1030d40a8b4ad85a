/*
 * Hosts the settings screen. It forces white status and navigation bars with dark icons, then
 * renders SettingsScreen inside a Material 3 light theme whose back callback finishes this
 * activity.
 */
package com.torritia.storeapk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowInsetsControllerCompat

class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // --- Claro global en todos los devices ---
        window.statusBarColor = android.graphics.Color.WHITE
        window.navigationBarColor = android.graphics.Color.WHITE
        // Both bars were just set to white, so the light-appearance flags are needed to switch
        // system icons to dark and keep them visible.
        val insets = WindowInsetsControllerCompat(window, window.decorView)
        insets.isAppearanceLightStatusBars = true
        insets.isAppearanceLightNavigationBars = true

        // --- Material 3 Light + tu color primario ---
        val light = lightColorScheme(
            primary = Color(0xFF1E8E3E),
            onPrimary = Color.White,
            background = Color.White,
            surface = Color.White,
            onSurface = Color(0xFF101418),
            surfaceVariant = Color(0xFFF2F5F3),
            outline = Color(0x334B5563)
        )

        // The color scheme is built once in onCreate and captured by this content lambda.
        setContent {
            MaterialTheme(colorScheme = light) {
                // Keyed on the activity, remember keeps one lambda across recompositions, so
                // SettingsScreen always gets the same onBack instance.
                val onBack = remember(this) { { finish() } }
                SettingsScreen(onBack = onBack)
            }
        }
    }
}
