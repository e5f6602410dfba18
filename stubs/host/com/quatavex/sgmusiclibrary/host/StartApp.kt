// The start command's entry (mvn test -Dtest=StartApp): the app launched under Robolectric as
// Android would launch it; what the screen shows is written to target/screen.png and target/screen.txt.
// -Dsg.music=DIR serves DIR to the pickers; -Dsg.taps="More options,Add folder" taps those labels in turn
// (an entry "=text" types text into the first text field).
package com.quatavex.sgmusiclibrary.host

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        System.getProperty("sg.music")?.takeIf { it.isNotBlank() }?.let { AppHost.serveFolder(File(it).absoluteFile) }
        val activity = AppHost.launch().get()
        System.getProperty("sg.taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { label ->
            if (label.startsWith("=")) compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(label.drop(1))
            else compose.onAllNodes(hasText(label) or hasContentDescription(label)).onFirst().performClick()
            AppHost.waitUntil(compose, 300) { false }
            if (AppHost.answerPicker(activity)) AppHost.waitUntil(compose, 3000) { false }
        }
        AppHost.waitUntil(compose, 500) { false }
        AppHost.capture(activity, File("target/screen.png"), File("target/screen.txt"))
        println(File("target/screen.txt").readText())
    }
}
