/*
 * Test helper: starts an Activity under Robolectric and works its Compose roots, the sheet's dialog
 * window included, as a person would: finds text, taps and drags with MotionEvents, presses keys and
 * lets time pass frame by frame.
 */
package io.brivador.bottomsheet

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

class Screen(activityClass: Class<out Activity> = ComponentActivity::class.java, content: (@Composable () -> Unit)? = null) {
    private val roots = mutableListOf<ViewRootForTest>()
    val activity: Activity

    init {
        // Frames come only as the clock is advanced, so animations run over time as on a device.
        ShadowChoreographer.setPaused(true)
        // Between tests Robolectric drops the frame that Compose's main dispatcher has asked for,
        // and the dispatcher would wait for it for good: let it ask again.
        AndroidUiDispatcher::class.java.getDeclaredField("scheduledFrameDispatch").apply { isAccessible = true }
            .setBoolean(AndroidUiDispatcher.Main[ContinuationInterceptor], false)
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        activity = Robolectric.buildActivity(activityClass).setup().get()
        if (content != null) (activity as ComponentActivity).setContent(content = content)
        advance(16)
    }

    /**
     * Lets [millis] pass in frames of 16 ms, on Robolectric's clock and on the real one: a delay()
     * in a composition's coroutine runs on kotlinx's own clock, which is real time. Robolectric
     * draws no frames, so each frame lays the roots out as a draw would.
     */
    fun advance(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        for (frame in 0..millis / 16) {
            if (frame > 0) {
                Thread.sleep(16)
                looper.idleFor(Duration.ofMillis(16))
            }
            looper.idle()
            roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        }
    }

    /** The node showing [text] and the Compose view it lies in, or null. */
    fun find(text: String): Pair<SemanticsNode, View>? = roots.filter { it.view.isAttachedToWindow }.firstNotNullOfOrNull { root ->
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        root.semanticsOwner.unmergedRootSemanticsNode.all()
            .firstOrNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
            ?.let { it to root.view }
    }

    /** The root view of the window that shows [text]. */
    fun window(text: String): View = find(text)!!.second.rootView

    fun center(text: String): Offset = find(text)!!.first.boundsInWindow.center

    /** Moves a finger down at [from], through [steps] moves of [by] each frame, and up. */
    fun touch(window: View, from: Offset, by: Offset = Offset.Zero, steps: Int = 0) {
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, at: Offset) =
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0))
        send(MotionEvent.ACTION_DOWN, from)
        for (i in 1..steps) {
            advance(16)
            send(MotionEvent.ACTION_MOVE, from + by * i.toFloat())
        }
        send(MotionEvent.ACTION_UP, from + by * steps.toFloat())
        advance(0)
    }

    fun tap(text: String) = touch(window(text), center(text))

    fun key(window: View, code: Int) {
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        advance(0)
    }

    fun draw(window: View): Bitmap =
        Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
}
