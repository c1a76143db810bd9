/*
 * Describes how long a bottom sheet's animations take as one immutable value: the show and dismiss
 * durations in milliseconds.
 */
package io.brivador.bottomsheet

import androidx.compose.runtime.Immutable

@Immutable
data class BottomSheetAnimationSpec(
    val showDuration: Int = 250,
    val dismissDuration: Int = 250
)
