/*
 * Describes how a bottom sheet looks as one immutable value: a scrim color, unspecified by
 * default, and a system UI style.
 */
package io.brivador.bottomsheet

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

@Immutable
data class BottomSheetTheme(
    val scrimColor: Color = Color.Unspecified,
    val systemUiStyle: SystemUiStyle = SystemUiStyle.SystemTheme
) {
    enum class SystemUiStyle {
        SystemTheme, LightTheme, DarkTheme, ImmersiveMode
    }
}

// The scrim colours used when the theme's scrimColor is unspecified, in light and in dark mode.
val lightBottomSheetScrimColor = Color(0x66000000)
val darkBottomSheetScrimColor = Color(0x99000000)
