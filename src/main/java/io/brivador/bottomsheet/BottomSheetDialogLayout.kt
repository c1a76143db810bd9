/*
 * A Compose host view for a dialog window that defers composition until setContent supplies a
 * parent composition context, and hands the window out through DialogWindowProvider. While
 * attached on Android 13 or later, it registers a back callback, but only if
 * shouldDismissOnBackPress is set. Back first hides a visible keyboard and otherwise calls
 * onDismissRequest. The callback is created on attach, registered at overlay priority, then
 * unregistered and cleared on detach, so each attach builds a fresh one.
 */
package io.brivador.bottomsheet

import android.content.Context
import android.os.Build
import android.view.View
import android.view.Window
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

internal class BottomSheetDialogLayout(
    context: Context,
    override val window: Window,
    val shouldDismissOnBackPress: Boolean,
    private val onDismissRequest: () -> Unit,
) : AbstractComposeView(context), DialogWindowProvider {
    /**
     * Held in Compose state so that replacing it recomposes Content. It starts as an empty lambda,
     * so Content renders nothing before setContent.
     */
    private var content: @Composable () -> Unit by mutableStateOf({})

    /**
     * Stays false until setContent runs, so attaching the view before a parent context exists does
     * not create a composition.
     */
    override var shouldCreateCompositionOnAttachedToWindow: Boolean = false
        private set

    fun setContent(parent: CompositionContext, content: @Composable () -> Unit) {
        // The parent context must be set before createComposition, and the content is assigned
        // before it so the first composition already shows it.
        setParentCompositionContext(parent)
        this.content = content
        shouldCreateCompositionOnAttachedToWindow = true
        createComposition()
    }

    fun isImeVisible(): Boolean {
        // Returns false when no root insets are available, so in that case a back press goes
        // straight to onDismissRequest.
        val insets = ViewCompat.getRootWindowInsets(this) ?: return false
        return insets.isVisible(WindowInsetsCompat.Type.ime())
    }

    fun hideIme() {
        WindowCompat.getInsetsController(window, this).hide(WindowInsetsCompat.Type.ime())
    }

    @Composable
    override fun Content() {
        content()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        maybeRegisterBackCallback()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        maybeUnregisterBackCallback()
    }

    private fun maybeRegisterBackCallback() {
        // With dismiss-on-back off, no callback is created or registered at all.
        if (!shouldDismissOnBackPress) return
        // Below API 33 this method registers nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (backCallback == null) {
                backCallback = Api33Impl.createBackCallback(onDismissRequest, this)
            }
            Api33Impl.maybeRegisterBackCallback(this, backCallback)
        }
    }

    private fun maybeUnregisterBackCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Api33Impl.maybeUnregisterBackCallback(this, backCallback)
        }
        // Cleared on every detach, so the next attach creates a new callback rather than reusing
        // this one.
        backCallback = null
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private object Api33Impl {
        // Back first hides the keyboard if it is shown, otherwise dismisses the dialog.
        @DoNotInline
        @JvmStatic
        fun createBackCallback(onDismissRequest: () -> Unit, layout: BottomSheetDialogLayout) =
            OnBackInvokedCallback {
                if (layout.isImeVisible()) {
                    layout.hideIme()
                } else {
                    onDismissRequest()
                }
            }

        @DoNotInline
        @JvmStatic
        fun maybeRegisterBackCallback(view: View, backCallback: Any?) {
            // The field is typed Any? so it does not name the API 33 class. This check also skips
            // a null callback.
            if (backCallback is OnBackInvokedCallback) {
                val dispatcher = view.findOnBackInvokedDispatcher()
                // If no dispatcher is found the callback is simply not registered. Overlay
                // priority places it ahead of default-priority callbacks.
                dispatcher?.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                    backCallback,
                )
            }
        }

        @DoNotInline
        @JvmStatic
        fun maybeUnregisterBackCallback(view: View, backCallback: Any?) {
            if (backCallback is OnBackInvokedCallback) {
                val dispatcher = view.findOnBackInvokedDispatcher()
                dispatcher?.unregisterOnBackInvokedCallback(backCallback)
            }
        }
    }

    /**
     * Holds the OnBackInvokedCallback between attach and detach, and is null otherwise.
     */
    private var backCallback: Any? = null
}
