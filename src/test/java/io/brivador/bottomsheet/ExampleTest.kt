/*
 * The README's example run: opens the sheet of ExampleActivity, writes a PNG of it under target/,
 * then presses Close, which calls dismiss() from the content, and sees the sheet gone.
 */
package io.brivador.bottomsheet

import android.graphics.Bitmap
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleTest {
    @Test
    fun opensTheSheetAndClosesItFromTheContent() {
        val screen = Screen(ExampleActivity::class.java)
        screen.tap("Open sheet")
        screen.advance(300)
        assertNotEquals(screen.window("Open sheet"), screen.window("Close"))
        File("target/example-sheet.png").outputStream().use {
            screen.draw(screen.window("Close")).compress(Bitmap.CompressFormat.PNG, 100, it)
        }

        screen.tap("Close")
        screen.advance(500)
        assertNull(screen.find("Close"))
    }
}
