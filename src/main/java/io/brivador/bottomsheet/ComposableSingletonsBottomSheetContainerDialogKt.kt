/*
 * Keeps one empty composable lambda in an object, so every reference gets the same instance across
 * recompositions.
 */
package io.brivador.bottomsheet

import androidx.compose.runtime.Composable

internal object ComposableSingletonsBottomSheetContainerDialogKt {
    // Empty composable content shared as a singleton
    internal val emptyContent: @Composable () -> Unit = { }
}
