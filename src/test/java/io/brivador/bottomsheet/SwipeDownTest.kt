/*
 * The rules that the swipe down rests on: the drag that never goes above rest, the fling's
 * close-or-return decision, and the branches of SwipeDownNestedScrollConnection.
 */
package io.brivador.bottomsheet

import androidx.compose.runtime.MonotonicFrameClock
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwipeDownTest {
    /**
     * Shared within each test: the sheet's offset below rest, its height, and the count of
     * closeAction calls.
     */
    private val offset = mutableFloatStateOf(0f)
    private val maxHeight = mutableFloatStateOf(100f)
    private var closed = 0

    /** Runs [block] with animation frames 16 ms apart. */
    private fun <T> frames(block: suspend () -> T): T = runBlocking(object : MonotonicFrameClock {
        var nanos = 0L
        // Hands out the current frame time, then moves it on by 16 ms.
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R = onFrame(nanos.also { nanos += 16_000_000 })
    }) { block() }

    @Test
    fun aDragMovesDownFreelyButNeverAboveRest() {
        // From 30 px below rest, a 50 px upward drag is clipped to 30 and reported as such. Later
        // drags of +20 and -5 leave the offset at 15.
        offset.floatValue = 30f
        assertEquals(-30f, performSwipeDownDrag(offset, -50f))
        assertEquals(0f, offset.floatValue)
        assertEquals(20f, performSwipeDownDrag(offset, 20f))
        assertEquals(-5f, performSwipeDownDrag(offset, -5f))
        assertEquals(15f, offset.floatValue)
    }

    @Test
    fun aFlingClosesOnlyPastTheThresholdDownwardAndWhenAllowed() {
        // A threshold of 0.2 of the 100 px height is 20 px. At 10 px the sheet is short of it, at
        // 30 px moving up it goes the wrong way, and at 30 px moving down closing is not allowed.
        // Each case returns to 0 with no close.
        for ((start, velocity, allowed) in listOf(Triple(10f, 500f, true), Triple(30f, -500f, true), Triple(30f, 500f, false))) {
            offset.floatValue = start
            frames { performSwipeDownFling({ allowed }, 0.2f, 100, { closed++ }, offset, maxHeight, velocity) }
            assertEquals(0f, offset.floatValue)
        }
        assertEquals(0, closed)
        offset.floatValue = 30f
        // At 30 px, past the 20 px threshold, moving down and allowed, the sheet goes to its full
        // height and closes once.
        frames { performSwipeDownFling({ true }, 0.2f, 100, { closed++ }, offset, maxHeight, 500f) }
        assertEquals(100f, offset.floatValue)
        assertEquals(1, closed)
    }

    @Test
    fun theNestedScrollConnectionMovesTheSheetOnlyForUserScrollsWhileEnabled() {
        // Only enabled varies here. Closing is always allowed, and the threshold is again 20 px.
        fun connection(enabled: Boolean) =
            SwipeDownNestedScrollConnection(enabled, offset, { true }, 0.2f, 100, { closed++ }, maxHeight)
        val user = NestedScrollSource.UserInput
        offset.floatValue = 10f
        // Disabled, the connection consumes nothing in either direction.
        assertEquals(Offset.Zero, connection(false).onPreScroll(Offset(0f, -5f), user))
        assertEquals(Offset.Zero, connection(false).onPostScroll(Offset.Zero, Offset(0f, 5f), user))

        val enabled = connection(true)
        // A downward pre-scroll is left to the child. An upward one pulls the sheet up, from 10 to
        // 5.
        assertEquals(Offset.Zero, enabled.onPreScroll(Offset(0f, 5f), user))
        assertEquals(Offset(0f, -5f), enabled.onPreScroll(Offset(0f, -5f), user))
        // Only user input moves the sheet. A SideEffect post-scroll is ignored, and a user one
        // takes all 30 px, from 5 to 35.
        assertEquals(Offset.Zero, enabled.onPostScroll(Offset.Zero, Offset(0f, 30f), NestedScrollSource.SideEffect))
        assertEquals(Offset(0f, 30f), enabled.onPostScroll(Offset.Zero, Offset(0f, 30f), user))
        assertEquals(35f, offset.floatValue)

        // At 35 px, past the threshold, a downward fling is consumed whole and closes the sheet.
        // At rest, the same fling is left alone.
        assertEquals(Velocity(0f, 500f), frames { enabled.onPreFling(Velocity(0f, 500f)) })
        assertEquals(1, closed)
        offset.floatValue = 0f
        assertEquals(Velocity.Zero, frames { enabled.onPreFling(Velocity(0f, 500f)) })
    }
}
