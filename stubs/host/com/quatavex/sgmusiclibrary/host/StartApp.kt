// The start command's entry (mvn test -Dtest=StartApp): the app launched under Robolectric as
// Android would launch it; what the screen shows is written to target/screen.png and target/screen.txt.
package com.quatavex.sgmusiclibrary.host

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = AppHost.launch().get()
        AppHost.idle(500)
        AppHost.capture(activity, File("target/screen.png"), File("target/screen.txt"))
        println(File("target/screen.txt").readText())
    }
}
