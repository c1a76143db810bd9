/*
 * Describes how a bottom sheet behaves as one immutable value: its window's secure flag, whether
 * back, a scrim tap or a swipe down may dismiss it, and whether it can be dragged.
 */
package io.brivador.bottomsheet

import androidx.compose.runtime.Immutable
import androidx.compose.ui.window.SecureFlagPolicy

@Immutable
data class BottomSheetBehavior(
    val securePolicy: SecureFlagPolicy = SecureFlagPolicy.Inherit,
    val shouldDismissOnBackPress: Boolean = true,
    val enableDismissByInteraction: Boolean = true,
    val draggable: Boolean = true
)
