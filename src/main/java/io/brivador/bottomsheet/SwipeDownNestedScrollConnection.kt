/*
 * A nested-scroll connection that moves a sheet down and up through performSwipeDownDrag while its
 * scrollable child is dragged by the user. When a fling starts with the sheet displaced,
 * performSwipeDownFling handles the close-or-settle decision and takes the whole velocity. The
 * offset and maxHeight states are shared with that logic.
 */
package io.brivador.bottomsheet

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

internal class SwipeDownNestedScrollConnection(
    private val nestedScrollEnabled: Boolean,
    private val offset: MutableFloatState,
    private val isEnableClose: () -> Boolean,
    private val closeThreshold: Float,
    private val animationDuration: Int,
    private val closeAction: () -> Unit,
    private val maxHeight: MutableFloatState,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
        when {
            !nestedScrollEnabled -> super.onPreScroll(available, source)

            // Only upward user scrolls (negative y) are routed to the drag before the child
            // scrolls, while downward deltas reach the child first. Scrolls from other sources are
            // ignored here. The value returned by performSwipeDownDrag is reported as the consumed
            // y.
            available.y < 0f && source == NestedScrollSource.UserInput -> {
                Offset(0f, performSwipeDownDrag(offset, available.y))
            }

            else -> super.onPreScroll(available, source)
        }

    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
        when {
            // This handles whatever the child left over, in either direction. For example, if the
            // child is already at its top and available.y is 30, all 30 is passed to the drag.
            nestedScrollEnabled && source == NestedScrollSource.UserInput -> {
                Offset(0f, performSwipeDownDrag(offset, available.y))
            }

            else -> super.onPostScroll(consumed, available, source)
        }

    override suspend fun onPreFling(available: Velocity): Velocity =
        when {
            // With the offset at or below zero the sheet is not displaced, so the fling is left
            // entirely to the child.
            offset.value <= 0f -> super.onPreFling(available)

            else -> {
                performSwipeDownFling(
                    isEnableClose = isEnableClose,
                    closeThreshold = closeThreshold,
                    animationDuration = animationDuration,
                    closeAction = closeAction,
                    offset = offset,
                    maxHeight = maxHeight,
                    velocity = available.y,
                )
                // Reporting the full velocity as consumed means the child receives no fling once
                // the sheet has been pulled down.
                available
            }
        }

    override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity =
        super.onPostFling(consumed, available)
}
