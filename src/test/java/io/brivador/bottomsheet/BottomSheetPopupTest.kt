/*
 * The jobs of BottomSheetPopup, each shown in a real ComponentActivity under Robolectric and driven
 * by taps, drags and keys. ExampleTest covers the content's own dismiss().
 */
package io.brivador.bottomsheet

import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes draw() render real pixels, which scrimPixel reads back.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BottomSheetPopupTest {
    /**
     * Counts onDismissRequest calls. JUnit makes a new instance for each test, so every test
     * starts at 0, and a test that shows two popups sees the count add up across them.
     */
    private var dismissed = 0

    /**
     * Hosts one BottomSheetPopup in a plain ComponentActivity and lets 300 ms pass. That is past
     * the default 250 ms show duration, so each test starts from a settled sheet unless it sets a
     * longer showDuration.
     */
    private fun show(
        animationSpec: BottomSheetAnimationSpec = BottomSheetAnimationSpec(),
        theme: BottomSheetTheme = BottomSheetTheme(),
        behavior: () -> BottomSheetBehavior = { BottomSheetBehavior() },
        content: @Composable BottomSheetPopupScope.() -> Unit = { BasicText("Sheet", Modifier.height(100.dp)) },
    ) = Screen {
        // behavior() is called inside the composition, so any state it reads, like the flag in the
        // scrim tap test, recomposes the popup when that state changes.
        BottomSheetPopup(animationSpec, behavior(), theme, { dismissed++ }, content)
    }.also { it.advance(300) }

    /**
     * The y of the first node with that text, in its own window's coordinates, so it grows as the
     * sheet moves down.
     */
    private fun Screen.top(text: String) = find(text)!!.first.positionInWindow.y

    /**
     * The Compose view holding the content sits in a parent that provides the dialog's Window. The
     * cast fails if the content is not in such a parent.
     */
    private fun Screen.sheetWindow() = (find("Sheet")!!.second.parent as DialogWindowProvider).window

    /**
     * Point (10, 10) lies near the top of the full-screen window, well above the 100 dp content,
     * so the pixel shows the scrim alone.
     */
    private fun Screen.scrimPixel() = draw(window("Sheet")).getPixel(10, 10)

    @Test
    fun showsTheContentAtTheBottomOfAFullScreenWindowOfItsOwn() {
        // "Below" is the last item, so its bottom marks where the content ends.
        val screen = show(content = {
            BasicText("Sheet")
            BasicText("Below")
        })
        val window = screen.window("Sheet")
        // A root other than the activity's decor view means the sheet has a window of its own.
        assertNotEquals(screen.activity.window.decorView, window)
        assertEquals(screen.activity.window.decorView.height, window.height)
        assertEquals(0, screen.sheetWindow().attributes.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val below = screen.find("Below")!!.first
        // The last item's bottom meets the window's bottom, and "Sheet" sits straight above it, so
        // the content is laid out from the bottom.
        assertEquals(window.height.toFloat(), below.boundsInWindow.bottom)
        assertEquals(screen.find("Sheet")!!.first.boundsInWindow.bottom, below.boundsInWindow.top)

        // Tapping the content itself must not dismiss. The 500 ms would cover the default 250 ms
        // dismiss delay had a dismiss started.
        screen.tap("Sheet")
        screen.advance(500)
        assertEquals(0, dismissed)
    }

    @Test
    fun theScrimTakesTheThemeColourOrTheDefaultForLightOrDarkMode() {
        assertEquals(lightBottomSheetScrimColor.toArgb(), show().scrimPixel())
        // A semi-transparent red scrimColor must come through unchanged.
        assertEquals(0x80FF0000.toInt(), show(theme = BottomSheetTheme(scrimColor = Color(0x80FF0000))).scrimPixel())
        // Activities built after this read a night configuration, so the next show picks up the
        // dark default.
        RuntimeEnvironment.setQualifiers("+night")
        assertEquals(darkBottomSheetScrimColor.toArgb(), show().scrimPixel())
        assertNotEquals(lightBottomSheetScrimColor, darkBottomSheetScrimColor)
    }

    @Test
    fun aScrimTapDismissesOnceWhileTheLatestFlagAllowsIt() {
        // The flag starts off and reaches the popup only through the behavior lambda.
        val enabled = mutableStateOf(false)
        val screen = show(behavior = { BottomSheetBehavior(enableDismissByInteraction = enabled.value) })
        val window = screen.window("Sheet")
        // With no steps this is a plain tap at (10, 10), on the scrim above the content.
        screen.touch(window, Offset(10f, 10f))
        screen.advance(500)
        assertEquals(0, dismissed)

        enabled.value = true
        // Two frames let the popup recompose with the new flag before the next tap.
        screen.advance(16)
        screen.touch(window, Offset(10f, 10f))
        screen.advance(600)
        // Exactly one call shows that the tap made while the flag was off left nothing pending.
        assertEquals(1, dismissed)
        // The show lambda keeps composing the popup, yet after the dismiss its content is gone
        // from every attached root.
        assertNull(screen.find("Sheet"))
    }

    @Test
    fun backDismissesThroughTheSameDismissOnlyWhenAllowed() {
        var screen = show(behavior = { BottomSheetBehavior(shouldDismissOnBackPress = false) })
        // The back key goes to the sheet's own window. With shouldDismissOnBackPress off, that
        // window stays attached and nothing is counted.
        screen.key(screen.window("Sheet"), KeyEvent.KEYCODE_BACK)
        screen.advance(500)
        assertEquals(0, dismissed)
        assertTrue(screen.window("Sheet").isAttachedToWindow)

        // A second popup shows that turning off enableDismissByInteraction does not block back,
        // which raises the count from 0 to 1.
        screen = show(behavior = { BottomSheetBehavior(enableDismissByInteraction = false) })
        screen.key(screen.window("Sheet"), KeyEvent.KEYCODE_BACK)
        screen.advance(500)
        assertEquals(1, dismissed)
    }

    @Test
    fun aSwipeDownFollowsTheFingerAndDismissesPastTheThreshold() {
        val screen = show()
        val window = screen.window("Sheet")
        val rest = screen.top("Sheet")
        val start = screen.center("Sheet")
        // Three moves of 10 px upward leave the sheet at rest.
        screen.touch(window, start, Offset(0f, -10f), 3)
        assertEquals(rest, screen.top("Sheet"))
        screen.advance(300)
        // Six moves of 5 px (30 px down) make the sheet follow the finger. Being short of the
        // threshold, it returns to rest within 500 ms without dismissing.
        screen.touch(window, start, Offset(0f, 5f), 6)
        assertTrue(screen.top("Sheet") > rest)
        screen.advance(500)
        assertEquals(rest, screen.top("Sheet"))
        assertEquals(0, dismissed)

        // Eight moves of 10 px (80 px down) go past the threshold.
        screen.touch(window, start, Offset(0f, 10f), 8)
        screen.advance(1000)
        assertEquals(1, dismissed)
    }

    @Test
    fun aListAtItsTopPullsTheSheetDownByNestedScroll() {
        val screen = show(content = {
            Column(Modifier.height(100.dp).verticalScroll(rememberScrollState())) {
                // The first row carries "Sheet" so the helpers find the list. Twenty rows overflow
                // its 100 dp, so the list can scroll, but it starts at its top.
                repeat(20) { BasicText(if (it == 0) "Sheet" else "Row $it") }
            }
        })
        // A downward drag cannot scroll a list that is already at its top, so the sheet takes the
        // drag through nested scroll.
        screen.touch(screen.window("Sheet"), screen.center("Sheet"), Offset(0f, 10f), 8)
        screen.advance(1000)
        assertEquals(1, dismissed)
    }

    @Test
    fun aSwipeNeverDismissesWithoutInteractionOrDragging() {
        // Each behavior turns swipe closing off in its own way, and each one gets a fresh screen.
        for (behavior in listOf(BottomSheetBehavior(enableDismissByInteraction = false), BottomSheetBehavior(draggable = false))) {
            val screen = show(behavior = { behavior })
            val rest = screen.top("Sheet")
            screen.touch(screen.window("Sheet"), screen.center("Sheet"), Offset(0f, 10f), 8)
            screen.advance(1000)
            // After an 80 px drag the sheet is still at rest: it does not even follow the finger.
            assertEquals(rest, screen.top("Sheet"))
        }
        assertEquals(0, dismissed)
    }

    @Test
    fun theWindowTakesTheSecurePolicyAndSystemUiStyle() {
        // Shows a popup with the given policy and style and returns its dialog Window.
        fun sheetWindow(policy: SecureFlagPolicy, style: BottomSheetTheme.SystemUiStyle) =
            show(theme = BottomSheetTheme(systemUiStyle = style), behavior = { BottomSheetBehavior(securePolicy = policy) }).sheetWindow()
        fun Window.secure() = attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
        fun Window.lightBars() = WindowCompat.getInsetsController(this, decorView).isAppearanceLightStatusBars

        val light = sheetWindow(SecureFlagPolicy.SecureOn, BottomSheetTheme.SystemUiStyle.LightTheme)
        assertTrue(light.secure() && light.lightBars())
        val dark = sheetWindow(SecureFlagPolicy.SecureOff, BottomSheetTheme.SystemUiStyle.DarkTheme)
        assertFalse(dark.secure() || dark.lightBars())
        // Inherit under an activity window without FLAG_SECURE stays off. SystemTheme under the
        // default light configuration gives light bars.
        val system = sheetWindow(SecureFlagPolicy.Inherit, BottomSheetTheme.SystemUiStyle.SystemTheme)
        assertFalse(system.secure())
        assertTrue(system.lightBars())
        val immersive = sheetWindow(SecureFlagPolicy.Inherit, BottomSheetTheme.SystemUiStyle.ImmersiveMode)
        // Immersive mode leaves the status bars out of the window's visible insets.
        assertFalse(ViewCompat.getRootWindowInsets(immersive.decorView)!!.isVisible(WindowInsetsCompat.Type.statusBars()))

        val shown = mutableStateOf(false)
        // The popup enters the composition only after shown is set, so FLAG_SECURE is already on
        // the activity's window when the popup is built without a behavior argument. Its window is
        // expected to take the flag over.
        val host = Screen { if (shown.value) BottomSheetPopup(onDismissRequest = {}) { BasicText("Sheet") } }
        host.activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        shown.value = true
        host.advance(300)
        assertTrue(host.sheetWindow().secure())
    }

    @Test
    fun theDurationsDriveTheAnimationsAndTheDelayBeforeOnDismissRequest() {
        // Both durations are 1000 ms, and show has already let 300 ms pass, so the sheet is caught
        // partway up.
        val screen = show(animationSpec = BottomSheetAnimationSpec(showDuration = 1000, dismissDuration = 1000))
        val halfShown = screen.top("Sheet")
        screen.advance(1000)
        val rest = screen.top("Sheet")
        // y grows downward, so the partly shown sheet sits lower than at rest.
        assertTrue(halfShown > rest)

        screen.touch(screen.window("Sheet"), Offset(10f, 10f))
        // 400 ms into the 1000 ms dismiss, the sheet has moved down but onDismissRequest is still
        // waiting.
        screen.advance(400)
        assertTrue(screen.top("Sheet") > rest)
        assertEquals(0, dismissed)
        // 1200 ms in total passes the dismiss duration.
        screen.advance(800)
        assertEquals(1, dismissed)
    }
}
