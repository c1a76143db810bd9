/*
 * A suspend inline wrapper that forwards the end of a swipe-down drag to performSwipeDownFling. It
 * wraps the crossinline lambdas in new lambdas so they can be passed on as values, and passes
 * every other argument through unchanged.
 */
package io.brivador.bottomsheet

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

internal suspend inline fun CoroutineScope.onSwipeDownDragStopped(
    crossinline isEnableClose: () -> Boolean,
    closeThreshold: Float,
    animationDuration: Int,
    crossinline closeAction: () -> Unit,
    offset: MutableFloatState,
    maxHeight: MutableFloatState,
    velocity: Float,
) = performSwipeDownFling(
    isEnableClose = {
        isEnableClose()
    },
    closeThreshold = closeThreshold,
    animationDuration = animationDuration,
    closeAction = {
        closeAction()
    },
    offset = offset,
    maxHeight = maxHeight,
    velocity = velocity,
)
