/*
 * Robolectric tests that drive the app through AppDriver against a StandInServer on this machine.
 * They cover the credits sheet with its checkout and mail links, the overflow menu, and the update
 * flow: progress and installer hand-off, a failed signature, and a required update. JUnit makes a
 * new instance for each test, so each test gets its own server, which stop() shuts down
 * afterwards. Intents the app starts are read through opened(), which consumes them, so the
 * assertions have to follow the click order.
 */
package com.calroro.logomaker

import android.content.Intent
import androidx.compose.runtime.snapshots.Snapshot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlansTest {
    /**
     * Port 0 lets the system choose a free port for each test's server.
     */
    private val server = StandInServer(0)
    private val apk = ByteArray(300_000) { it.toByte() }

    @After
    fun stop() = server.stop()

    /**
     * Takes the next intent off Robolectric's started-activity queue, or null if there is none.
     * The waits use peekNextStartedActivity instead, so the intent stays in the queue for this
     * call.
     */
    private fun opened(app: AppDriver) = shadowOf(app.activity).nextStartedActivity

    @Test
    fun creditsSheetChecksOutUnpaidAndOpensTheInquiryDrafts() {
        val app = AppDriver(server).launch().signUpVerified()
        app.click("View credits and plans").waitForText("Credits & plans")
        assertTrue(app.has("1 free logo trials remaining") && app.has("Starter") && app.has("Studio"))
        app.click("Wise")
        assertTrue(opened(app).dataString!!.contains("Wise"))
        app.click("Custom credit amount via email")
        assertTrue(opened(app).dataString!!.startsWith("https://mail.google.com/mail/"))
        app.click("Credit details & policies").waitForText("Open Terms, Privacy and Refund Policy")
        app.click("Choose plan").waitForText("Monthly subscription")
        app.click("Agree & continue").waitFor("the checkout page") { server.checkouts().isNotEmpty() }
        app.waitFor("the page to open") { shadowOf(app.activity).peekNextStartedActivity() != null }
        assertEquals(server.checkouts().single(), opened(app).dataString)
        app.activity.refresh(true)
        app.waitFor("the refresh") { app.activity.message == "Account refreshed." }
        assertEquals(0, app.activity.status.getInt("balance"))
    }

    @Test
    fun menuRefreshesChecksForUpdatesAndOpensSupportAndPrivacy() {
        val app = AppDriver(server).launch().signUpVerified()
        app.click("⋯").click("Refresh account").waitFor("the refresh") { app.activity.message == "Account refreshed." }
        app.click("⋯").click("Check for updates").waitFor("the answer") { ShadowToast.getTextOfLatestToast() == "You have the latest version." }
        app.click("⋯").click("Support")
        assertEquals("mailto:support@studio.example", opened(app).dataString)
        app.click("⋯").click("Privacy")
        assertEquals("https://app.example/privacy", opened(app).dataString)
    }

    @Test
    fun aVerifiedUpdateIsDownloadedAndHandedToTheInstaller() {
        // Over 21 MB, where a percentage counted in Int arithmetic turns negative.
        val apk = ByteArray(24_000_000) { it.toByte() }
        server.offerUpdate(apk, 200, 0, true)
        val app = AppDriver(server).launch().waitForText("Update available")
        val shown = mutableListOf<Int>()
        // Records every value updatePercent holds across snapshot writes during the download. A
        // brief out-of-range value is then caught, not only the last one shown.
        val watch = Snapshot.registerGlobalWriteObserver { app.activity.overlays.updatePercent?.let { shown += it } }
        app.click("Download").waitFor("the installer") { shadowOf(app.activity).peekNextStartedActivity() != null }
        watch.dispose()
        // The list is the failure message, so a failing run prints every percentage seen.
        assertTrue(shown.toString(), 100 in shown && shown.all { it in 0..100 })
        val install = opened(app)
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The saved file must hold the whole download.
        assertEquals(apk.size.toLong(), java.io.File(app.activity.cacheDir, "updates/update.apk").length())
    }

    @Test
    fun anUpdateThatFailsTheCertificateCheckIsRefused() {
        server.offerUpdate(apk, 200, 0, false)
        val app = AppDriver(server).launch().waitForText("Update available")
        app.click("Download").waitForText("failed verification")
        // No installer intent was started.
        assertNull(opened(app))
    }

    @Test
    fun aRequiredUpdateBlocksTheAppUntilDownloaded() {
        server.offerUpdate(apk, 200, 150, true)
        val app = AppDriver(server).launch().waitForText("Update required")
        assertTrue(app.has("Download update"))
        app.click("Close app")
        assertTrue(app.activity.isFinishing)
    }
}
