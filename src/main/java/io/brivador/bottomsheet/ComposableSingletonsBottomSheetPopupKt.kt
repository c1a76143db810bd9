package io.brivador.bottomsheet

import androidx.compose.runtime.Composable

/**
 * Holds one empty lambda with a BottomSheetPopupScope receiver, created on first access and reused
 * afterwards.
 */
internal object ComposableSingletonsBottomSheetPopupKt {
    // Empty popup content shared as a singleton
    internal val emptyContent: @Composable BottomSheetPopupScope.() -> Unit = { }
}
