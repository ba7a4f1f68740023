package com.calroro.logomaker

import java.net.ServerSocket
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun offlineUntilTheServerAnswersThenTheLoginView() {
        // A free port, closed again so nothing listens there until the server starts on it.
        val port = ServerSocket(0).use { it.localPort }
        NativeApi.server = "http://127.0.0.1:$port"
        val app = AppDriver(null).launch()
        // Either text can show, depending on whether the first attempt has failed yet.
        assertTrue(app.has("Connecting…") || app.has("You are offline"))
        app.waitForText("Check connection")
        val server = StandInServer(port)
        try {
            app.click("Check connection").waitForText("Forgot password?")
            assertTrue(app.has("Log in") && app.has("Create account"))
        } finally { server.stop() }
    }
}
