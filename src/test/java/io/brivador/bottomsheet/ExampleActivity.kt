/*
 * The example: the Activity an app would write. A button opens BottomSheetPopup with a few rows and
 * a Close row that calls dismiss(); onDismissRequest forgets the sheet.
 */
package io.brivador.bottomsheet

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Plain remember, so whether the sheet is shown is lost if the activity is recreated.
            var sheetShown by remember { mutableStateOf(false) }
            BasicText("Open sheet", Modifier.clickable { sheetShown = true }.padding(24.dp))
            if (sheetShown) {
                // Setting the flag to false drops BottomSheetPopup from the composition. The Close
                // row reaches this only after dismiss()'s animation delay.
                BottomSheetPopup(onDismissRequest = { sheetShown = false }) {
                    // Background comes before padding, so the padded area is white too.
                    val row = Modifier.fillMaxWidth().background(Color.White).padding(16.dp)
                    listOf("Share", "Copy link", "Rename").forEach { BasicText(it, row) }
                    // dismiss() is the content receiver's BottomSheetPopupScope.dismiss. Because
                    // clickable comes first, the whole padded row takes taps.
                    BasicText("Close", Modifier.clickable { dismiss() }.then(row))
                }
            }
        }
    }
}
