/*
 * Shows its content in a dialog window of its own: a ComponentDialog that fills the screen edge to
 * edge, with no title, background or dim, whose content view is a BottomSheetDialogLayout composed
 * under the caller's composition. The dialog is shown on entering the composition and dismissed on
 * leaving it, and never cancels itself. Back reaches dismissAction through the dialog only where the
 * layout's Android 13 callback is not in play, and only when shouldDismissOnBackPress is set.
 */
package io.brivador.bottomsheet

import android.view.WindowManager
import androidx.activity.ComponentDialog
import androidx.activity.addCallback
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCompositionContext
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.SecureFlagPolicy
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner

@Composable
internal fun BottomSheetContainerDialog(
    properties: BottomSheetProperties,
    dismissAction: () -> Unit,
    content: @Composable () -> Unit,
) {
    val view = LocalView.current
    val darkTheme = isSystemInDarkTheme()
    val parent = rememberCompositionContext()
    val currentContent by rememberUpdatedState(content)
    // The theme's window fills the screen with no title, background or dim.
    val dialog = remember(view) { ComponentDialog(view.context, android.R.style.Theme_Translucent_NoTitleBar) }
    val layout = remember(dialog) {
        val window = dialog.window!!
        WindowCompat.setDecorFitsSystemWindows(window, false)
        BottomSheetDialogLayout(dialog.context, window, properties.shouldDismissOnBackPress, dismissAction).apply {
            // ComponentDialog gives its content view the lifecycle and saved-state owners; the view
            // models are the host's.
            dialog.setContentView(this)
            setViewTreeViewModelStoreOwner(view.findViewTreeViewModelStoreOwner())
            setContent(parent) { currentContent() }
            dialog.setCancelable(false)
            dialog.onBackPressedDispatcher.addCallback(dialog, shouldDismissOnBackPress) { dismissAction() }
        }
    }

    SideEffect {
        val window = layout.window
        val secure = when (properties.securePolicy) {
            SecureFlagPolicy.SecureOn -> true
            SecureFlagPolicy.SecureOff -> false
            SecureFlagPolicy.Inherit -> (view.rootView.layoutParams as? WindowManager.LayoutParams)
                ?.let { it.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 } ?: false
        }
        window.setFlags(if (secure) WindowManager.LayoutParams.FLAG_SECURE else 0, WindowManager.LayoutParams.FLAG_SECURE)

        val insets = WindowCompat.getInsetsController(window, layout)
        val style = properties.systemUiStyle
        if (style == BottomSheetTheme.SystemUiStyle.ImmersiveMode) {
            insets.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insets.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            val lightBars = style == BottomSheetTheme.SystemUiStyle.LightTheme ||
                style == BottomSheetTheme.SystemUiStyle.SystemTheme && !darkTheme
            insets.isAppearanceLightStatusBars = lightBars
            insets.isAppearanceLightNavigationBars = lightBars
        }
    }

    DisposableEffect(layout) {
        dialog.show()
        onDispose {
            dialog.dismiss()
            layout.disposeComposition()
        }
    }
}
