/*
 * Shows a bottom sheet inside a container dialog, with a full-window scrim that fades in and sheet
 * content placed at the bottom of the safe drawing area, where it expands and fades in. The scrim
 * and the sheet both follow popupScope.popupVisible, so they appear and leave together. Dismissal
 * always goes through popupScope.dismiss, either from the dialog's dismissAction or from a scrim
 * tap that is gated by enableDismissByInteraction. swipeDownClosable is a separate modifier that
 * pushes its content down by drag or nested scroll, then either returns it to rest or animates it
 * fully down and calls closeAction.
 */
package io.brivador.bottomsheet

import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.LocalOverscrollFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import kotlin.math.max

/**
 * Floating UI component that can be displayed at the bottom of the screen, regardless of the layout of the current component.
 * The content of the popup is a composable function that can be customized by the developer.
 *
 * @param animationSpec Animation spec for the popup
 * @param behavior Behavior of the popup
 * @param theme Theme of the popup
 * @param onDismissRequest Callback when the popup is dismissed
 * @param bottomSheetContent Content of the popup
 */
@Composable
public fun BottomSheetPopup(
    animationSpec: BottomSheetAnimationSpec = remember { BottomSheetAnimationSpec() },
    behavior: BottomSheetBehavior = remember { BottomSheetBehavior() },
    theme: BottomSheetTheme = remember { BottomSheetTheme() },
    onDismissRequest: () -> Unit,
    bottomSheetContent: @Composable BottomSheetPopupScope.() -> Unit = {},
) {
    // The theme's scrim colour wins unless it is Color.Unspecified. Otherwise the dark or light
    // default is picked to match the system theme.
    val scrim = when {
        theme.scrimColor != Color.Unspecified -> theme.scrimColor
        isSystemInDarkTheme() -> darkBottomSheetScrimColor
        else -> lightBottomSheetScrimColor
    }

    // Keyed on behavior and theme, so a new properties object is built only when either of those
    // objects changes.
    val properties = remember(behavior, theme) {
        BottomSheetProperties(
            securePolicy = behavior.securePolicy,
            systemUiStyle = theme.systemUiStyle,
            shouldDismissOnBackPress = behavior.shouldDismissOnBackPress,
        )
    }

    val coroutineScope = rememberCoroutineScope()
    // This is remembered with no keys, so the scope keeps the coroutine scope, dismiss duration
    // and onDismissRequest captured on first composition for the popup's whole life.
    val popupScope = remember {
        BottomSheetPopupScope(
            coroutineScope = coroutineScope,
            dismissAnimationDuration = animationSpec.dismissDuration,
            dismiss = onDismissRequest,
        )
    }

    // Runs after every successful composition, so the scope, which is created only once, still
    // sees the current behavior flag.
    SideEffect {
        popupScope.enableDismissByInteraction = behavior.enableDismissByInteraction
    }

    // This is a stable lambda for the dialog. Unlike dismissClick below, it calls dismiss without
    // checking enableDismissByInteraction.
    val dismissAction = remember(popupScope) { { popupScope.dismiss() } }

    BottomSheetContainerDialog(
        properties = properties,
        dismissAction = dismissAction,
    ) {
        val popupInteractionSource = remember { MutableInteractionSource() }
        // The flag is read from the scope at tap time, so a tap uses the latest value copied by
        // the SideEffect.
        val dismissClick = remember(popupScope) {
            {
                if (popupScope.enableDismissByInteraction) {
                    popupScope.dismiss()
                }
            }
        }
        // A null indication means a tap on the scrim shows no ripple or highlight.
        val scrimModifier = Modifier.clickable(
            interactionSource = popupInteractionSource,
            indication = null,
            onClick = dismissClick,
        )

        // The scrim takes the same show and dismiss durations as the sheet, so both fade over the
        // same time.
        BottomSheetBackScrim(
            popupScope = popupScope,
            showAnimationDuration = animationSpec.showDuration,
            dismissAnimationDuration = animationSpec.dismissDuration,
            color = scrim,
            modifier = scrimModifier,
        )
        // safeDrawingPadding keeps the sheet clear of system bars and cutouts. fillMaxHeight gives
        // the spacer room to push the sheet down.
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .fillMaxHeight(),
        ) {
            // weight(1f) takes all the height the sheet leaves free. As the sheet's height
            // changes, only the spacer shrinks or grows, so the sheet stays pinned to the bottom.
            Spacer(modifier = Modifier
                .fillMaxWidth()
                .weight(1f))
            // Enter uses showDuration and exit uses dismissDuration for both the size change and
            // the fade.
            AnimatedVisibility(
                visibleState = popupScope.popupVisible,
                enter = expandVertically(
                    animationSpec = tween(durationMillis = animationSpec.showDuration),
                    expandFrom = Alignment.Top,
                ) + fadeIn(animationSpec = tween(durationMillis = animationSpec.showDuration)),
                exit = shrinkVertically(
                    animationSpec = tween(durationMillis = animationSpec.dismissDuration),
                    shrinkTowards = Alignment.Top,
                ) + fadeOut(animationSpec = tween(durationMillis = animationSpec.dismissDuration)),
            ) {
                // Without draggable, the content is placed directly with no drag or nested-scroll
                // handling.
                if (behavior.draggable) {
                    // bottomSheetPopupDraggable is an extension declared in the scope, so it is
                    // only reachable inside with(popupScope).
                    val modifier = with(popupScope) {
                        Modifier.bottomSheetPopupDraggable(
                            nestedScrollEnabled = true,
                        )
                    }
                    // Providing null removes the overscroll effect from scrollables inside the
                    // content. This provider is the only difference between the two branches.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // No overscroll factory is provided on Android 12 and above
                        CompositionLocalProvider(
                            LocalOverscrollFactory provides null,
                        ) {
                            Box(modifier) {
                                BottomSheetStyleContainer {
                                    popupScope.bottomSheetContent()
                                }
                            }
                        }
                    } else {
                        Box(modifier) {
                            BottomSheetStyleContainer {
                                popupScope.bottomSheetContent()
                            }
                        }
                    }
                } else {
                    BottomSheetStyleContainer {
                        popupScope.bottomSheetContent()
                    }
                }
            }
        }
    }
}

/**
 * Gives every sheet a full-width column, so content children stack vertically across the whole
 * width.
 */
@Composable
private fun BottomSheetStyleContainer(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
    ) {
        content()
    }
}

/**
 * The click modifier goes on the AnimatedVisibility, so taps land only while the scrim is laid
 * out.
 */
@Composable
private fun BottomSheetBackScrim(
    popupScope: BottomSheetPopupScope,
    showAnimationDuration: Int,
    dismissAnimationDuration: Int,
    color: Color,
    modifier: Modifier = Modifier,
) {
    AnimatedVisibility(
        modifier = modifier,
        visibleState = popupScope.popupVisible,
        enter = fadeIn(
            animationSpec = tween(durationMillis = showAnimationDuration),
        ),
        exit = fadeOut(
            animationSpec = tween(
                durationMillis = dismissAnimationDuration,
            ),
        ),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .background(color),
        )
    }
}

// Moves the sheet by the given delta, never above its resting position, and returns the consumed amount
internal fun performSwipeDownDrag(offset: MutableFloatState, available: Float): Float {
    // A downward delta is always consumed in full. An upward delta is consumed only as far as
    // the current offset allows. For example, with offset 30 and available -50, consumed is
    // -30 and offset becomes 0, leaving -20 for the child.
    val consumed = when {
        available > 0f -> available
        offset.floatValue > -available -> available
        else -> -offset.floatValue
    }
    offset.floatValue = max(0f, offset.floatValue + available)
    return consumed
}

// Animates the sheet closed when dragged past the threshold with a downward velocity, otherwise back to rest
internal suspend fun performSwipeDownFling(
    isEnableClose: () -> Boolean,
    closeThreshold: Float,
    animationDuration: Int,
    closeAction: () -> Unit,
    offset: MutableFloatState,
    maxHeight: MutableFloatState,
    velocity: Float,
) {
    // All three conditions must hold. With a height of 1000 and threshold 0.2, offset must
    // exceed 200 px and the velocity must point downward.
    val isClosing = isEnableClose()
        .and(offset.floatValue > maxHeight.floatValue * closeThreshold)
        .and(velocity > 0)

    // The animation starts from the current offset and writes each frame back into offset,
    // which repositions the content through the offset modifier.
    val animatable = Animatable(offset.floatValue)
    animatable.animateTo(
        targetValue = if (isClosing) maxHeight.floatValue else 0f,
        animationSpec = tween(
            durationMillis = animationDuration,
            easing = LinearOutSlowInEasing,
        ),
    ) {
        offset.floatValue = value
    }

    // closeAction runs only after the animation completes. If the coroutine is cancelled,
    // animateTo throws and this line is never reached.
    if (isClosing) {
        closeAction()
    }
}

/**
 * Being composed, each use of the modifier gets its own maxHeight, offset and scroll connection.
 * closeThreshold is a fraction of the content's measured height.
 */
internal fun Modifier.swipeDownClosable(
    nestedScrollEnabled: Boolean = false,
    animationDuration: Int = 250,
    closeThreshold: Float = 0.2f,
    isEnableClose: () -> Boolean = { true },
    closeAction: () -> Unit = {},
): Modifier = composed {
    // Updated from onGloballyPositioned and 0 until the first layout. offset is the downward
    // displacement in pixels and never goes below 0.
    val maxHeight = remember { mutableFloatStateOf(0f) }
    val offset = remember { mutableFloatStateOf(0f) }

    fun performDrag(available: Float): Float = performSwipeDownDrag(offset, available)

    suspend fun performFling(velocity: Float) = performSwipeDownFling(
        isEnableClose, closeThreshold, animationDuration, closeAction, offset, maxHeight, velocity,
    )

    val nestedScrollConnection = remember(nestedScrollEnabled) {
        object : NestedScrollConnection {
            /**
             * An upward scroll while the sheet is pushed down moves the sheet back up before the
             * child scrolls. In every other case nothing is consumed here.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (!nestedScrollEnabled || available.y >= 0f || offset.floatValue <= 0f) return Offset.Zero
                return Offset(x = 0f, y = performDrag(available.y))
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // A downward scroll that the child leaves over, such as when it is already at its
                // top, moves the sheet down. This happens only for UserInput, so scrolling driven
                // by a fling never drags the sheet.
                if (!nestedScrollEnabled || available.y <= 0f || source != NestedScrollSource.UserInput) {
                    return Offset.Zero
                }
                return Offset(x = 0f, y = performDrag(available.y))
            }

            /**
             * While the sheet is displaced, it takes the whole fling to settle or close and
             * returns all of the velocity, so the child gets no fling.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (!nestedScrollEnabled || offset.floatValue <= 0f) return Velocity.Zero
                performFling(available.y)
                return available
            }
        }
    }
    // clipToBounds comes before offset, so the shifted content is cut off at its resting bounds.
    // onGloballyPositioned reads the height, which the offset does not change. Direct drags on the
    // content use the same performDrag and performFling as nested scrolling.
    this
        .clipToBounds()
        .onGloballyPositioned { layoutCoordinates ->
            maxHeight.floatValue = layoutCoordinates.size.height.toFloat()
        }
        .offset {
            // toInt truncates toward zero, so a fractional offset such as 12.7 is drawn at 12.
            IntOffset(x = 0, y = offset.floatValue.toInt().coerceAtLeast(0))
        }
        .nestedScroll(nestedScrollConnection)
        .draggable(
            state = rememberDraggableState { delta ->
                performDrag(delta)
            },
            orientation = Orientation.Vertical,
            onDragStopped = { velocity ->
                performFling(velocity)
            },
        )
}
