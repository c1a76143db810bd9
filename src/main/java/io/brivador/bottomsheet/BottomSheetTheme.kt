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
