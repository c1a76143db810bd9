/*
 * Bundles a bottom sheet's window options into one immutable value, with defaults for secure flag,
 * system UI style and back-press dismissal.
 */
package io.brivador.bottomsheet

import androidx.compose.runtime.Immutable
import androidx.compose.ui.window.SecureFlagPolicy

@Immutable
data class BottomSheetProperties(
    val securePolicy: SecureFlagPolicy = SecureFlagPolicy.Inherit,
    val systemUiStyle: BottomSheetTheme.SystemUiStyle = BottomSheetTheme.SystemUiStyle.SystemTheme,
    val shouldDismissOnBackPress: Boolean = true
)
