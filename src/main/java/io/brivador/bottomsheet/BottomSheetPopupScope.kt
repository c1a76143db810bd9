/*
 * The receiver of a bottom sheet's content. popupVisible starts hidden with its target visible, so
 * the scrim and the sheet animate in once shown. dismiss animates both out, then calls the popup's
 * onDismissRequest after the dismiss duration. The sheet's drag modifier closes through dismiss
 * while enableDismissByInteraction is on.
 */
package io.brivador.bottomsheet

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BottomSheetPopupScope internal constructor(
    private val coroutineScope: CoroutineScope,
    private val dismissAnimationDuration: Int,
    private val dismiss: () -> Unit,
) {
    internal val popupVisible = MutableTransitionState(false).apply { targetState = true }

    internal var enableDismissByInteraction: Boolean = true

    fun dismiss() {
        popupVisible.targetState = false
        coroutineScope.launch {
            delay(dismissAnimationDuration.toLong())
            dismiss.invoke()
        }
    }

    internal fun Modifier.bottomSheetPopupDraggable(nestedScrollEnabled: Boolean): Modifier =
        swipeDownClosable(
            nestedScrollEnabled = nestedScrollEnabled,
            animationDuration = dismissAnimationDuration,
            isEnableClose = { enableDismissByInteraction },
            closeAction = { dismiss() },
        )
}
