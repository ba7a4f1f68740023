package com.calroro.logomaker

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

/**
 * The README's start command: the stand-in server, then ComposeMainActivity launched as Android
 * launches it. Prints the texts on the first screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // The standin.port system property fixes the port. When it is unset or not a number, 0
        // picks a free one.
        val server = StandInServer(Integer.getInteger("standin.port", 0))
        try {
            println("Stand-in server at ${server.url()}")
            val app = AppDriver(server).launch()
            // Waiting past "checking" makes the texts and screenshot show the settled screen.
            app.waitFor("the first screen") { app.activity.phase != "checking" }
            println("Screen texts:")
            app.texts().forEach { println("  $it") }
            println("Screenshot: " + app.screenshot(File("target/screen.png")).absolutePath)
        } finally { server.stop() }
    }
}
