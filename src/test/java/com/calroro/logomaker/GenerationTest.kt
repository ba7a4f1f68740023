/*
 * Checks logo generation end to end: the credit gate, saving each output, mockup directions and
 * scene references, stopping and resuming a pending request, revisions, and adding mockups to a
 * finished project. ready signs up, grants credits on the server, refreshes the app until the
 * balance matches, and fills in the brand and instructions. Several tests then read balances after
 * each step to check what the server charged, and read outputs and their saved asset files from
 * the local store through the activity.
 */
package com.calroro.logomaker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GenerationTest {
    private val server = StandInServer(0)

    @After
    fun stop() = server.stop()

    /**
     * The wait expects the balance to equal the credits granted, so it assumes a new account
     * starts from none.
     */
    private fun ready(credits: Int): AppDriver {
        val app = AppDriver(server).launch().signUpVerified()
        server.addCredits("ana@example.com", credits)
        app.activity.refresh(true)
        app.waitFor("the balance") { app.activity.status.optInt("balance") == credits }
        app.type("Brand name", "Northline").type("Instructions", "A mountain emblem")
        return app
    }

    /**
     * Copies the open project's outputs into a list, in their stored order.
     */
    private fun outputs(app: AppDriver) = app.activity.project!!.getJSONArray("outputs").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

    private fun stopWaiting(app: AppDriver) {
        // The server's processingPolls is set before Generate, so the request is still running
        // when back is pressed.
        server.processingPolls = 1
        // Waiting for busy makes sure the request is in flight, so back offers to stop waiting
        // instead of leaving the screen.
        app.click("Generate").waitFor("the request") { app.activity.busy }
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        // Stopping only ends the wait in the app: the request is kept as pending.
        app.click("Stop waiting").waitFor("the stop") { !app.activity.busy }
    }

    @Test
    fun createLogoChecksTheQuoteAndSavesEveryOutput() {
        val app = ready(0)
        // With both fields empty, Generate does nothing and the screen stays on create.
        app.type("Brand name", "").type("Instructions", "").click("Generate")
        assertEquals("create", app.activity.screen)
        // One extra mockup with a balance of 0 opens the plans dialog instead of generating.
        app.type("Brand name", "Northline").click("More mockups").click("Generate").waitForText("Credits & plans")
        assertEquals("create", app.activity.screen)
        app.click("Close")
        server.addCredits("ana@example.com", 40)
        // The balance is refreshed from the overflow menu rather than through refresh(true).
        app.click("⋯").click("Refresh account").waitFor("the balance") { app.activity.status.optInt("balance") == 40 }
        app.click("Generate")
        app.finished()
        // The single extra mockup comes after the two base outputs, labelled "Mockup 1".
        assertEquals(listOf("Transparent", "White background", "Mockup 1"), outputs(app).map { it.getString("label") })
        for (output in outputs(app)) assertTrue(app.activity.local.asset(app.activity.owner, app.activity.project!!.getString("id"), output.getString("file")).isFile)
        // After the grant of 40 and the charge, the balance reads 34 and no trial generations
        // remain.
        app.waitFor("the charge") { app.activity.status.optInt("balance") == 34 && app.activity.status.optInt("trial_generations_remaining") == 0 }
        app.activity.handleBack()
        app.activity.handleBack()
        app.idle()
        // The draft still holds the one extra mockup, so three more taps make 4, and the dialog
        // names that count.
        repeat(3) { app.click("More mockups") }
        app.click("Generate").waitForText("Generate 4 mockups?")
        app.click("Keep editing")
        // Choosing to keep editing cancels, so only the first project is stored.
        assertEquals(1, app.activity.local.list(app.activity.owner).size)
    }

    @Test
    fun mockupCustomizationSendsDirectionsAndTheSceneReference() {
        val app = ready(30)
        app.click("More mockups").click("Customize mockups").type("Mockup directions", "x".repeat(600))
        // 600 characters are typed, but the draft keeps only 500.
        assertEquals(500, app.activity.draft.getString("mockup_instructions").length)
        val scene = File(app.activity.cacheDir, "scene.png")
        // A plain red 300 by 200 scene makes the mockup's colour easy to check later.
        FileOutputStream(scene).use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The first round adds a reference and then removes it, checking removal; the second round
        // keeps it for the request.
        repeat(2) { round ->
            app.click("Add mockup reference")
            val picker = shadowOf(app.activity).nextStartedActivityForResult
            shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(scene)))
            app.waitForText("Change reference")
            if (round == 0) app.click("Remove mockup reference").waitForText("Add mockup reference")
        }
        app.click("Generate")
        app.finished()
        // Index 2 is the mockup, after the transparent and white-background outputs.
        val mockup = outputs(app)[2]
        val pixel = BitmapFactory.decodeFile(app.activity.local.asset(app.activity.owner, app.activity.project!!.getString("id"), mockup.getString("file")).path).getPixel(10, 10)
        // A strongly red pixel at 10,10 ties the saved mockup to the red scene that was sent as
        // its reference.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60)
    }

    @Test
    fun stopWaitingKeepsTheRequestAsPending() {
        val app = ready(0)
        stopWaiting(app)
        assertEquals("history", app.activity.screen)
        val saved = app.activity.local.list(app.activity.owner).single()
        // The saved project keeps the server status "processing", and its first output stays
        // "pending".
        assertEquals("processing", saved.getString("status"))
        assertEquals("pending", saved.getJSONArray("outputs").getJSONObject(0).getString("state"))
        app.waitForText("Northline")
    }

    @Test
    fun checkStatusResumesTheSavedRequest() {
        val app = ready(0)
        stopWaiting(app)
        app.waitForText("Northline").click("Northline").waitForText("Check status")
        // reportFailure puts the project into its failed state, so "Check status" is tried from
        // the error view.
        app.activity.reportFailure("The connection dropped.")
        app.idle()
        app.waitForText("Request needs attention").click("Check status")
        app.finished()
        // Resuming the saved request finishes every output.
        assertTrue(outputs(app).all { it.getString("state") == "completed" })
    }

    @Test
    fun reviseThisLogoStartsARevisionOfTheOpenProject() {
        val app = ready(30)
        app.click("Generate")
        app.finished()
        val parent = app.activity.project!!.getString("id")
        app.click("Revise this logo").type("What would you like to change?", "Bolder lettering").click("Revise")
        // The revision is a new project that points back to the one it revises.
        app.waitFor("the revision", 40) { app.activity.project?.optString("revision_of") == parent && app.activity.project?.optString("status") == "completed" }
        assertEquals("redesign", app.activity.project!!.getString("tool"))
        // Going from 30 to 20 covers both the first generation and the revision.
        app.waitFor("the charge") { app.activity.status.optInt("balance") == 20 }
    }

    @Test
    fun addMockupsAddsToTheOpenProject() {
        val app = ready(30)
        app.click("Generate")
        app.finished()
        // One "More mockups" tap in the add dialog makes two new outputs.
        app.click("＋  Add mockups").click("More mockups").click("Add")
        app.waitFor("two more mockups", 40) { !app.activity.busy && outputs(app).size == 4 }
        assertEquals(listOf("Mockup 1", "Mockup 2"), outputs(app).drop(2).map { it.getString("label") })
        assertTrue(outputs(app).all { it.getString("state") == "completed" })
        // Going from 30 to 18 covers the first generation and the two added mockups.
        app.waitFor("the charge") { app.activity.status.optInt("balance") == 18 }
    }
}
