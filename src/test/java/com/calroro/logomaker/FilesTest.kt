/*
 * Checks how the results and history screens handle saved projects: search, full preview with
 * zoom, downloads, sharing, ZIP and PDF export, renaming, favoriting, deleting, restoring from a
 * ZIP backup, and back navigation. Every test begins with app(), which signs up, generates a
 * project named "Northline" and waits on the results screen until it is completed. Exported files
 * land in NativeExports.downloads, and each check polls until the file exists and is not empty.
 * Some steps call activity methods such as handleBack, projectActions or destination directly
 * instead of tapping controls, and each is followed by idle() so the UI catches up.
 */
package com.calroro.logomaker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.zip.ZipFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilesTest {
    /**
     * A new instance is built for each test, so each test has its own server and outbox.
     */
    private val server = StandInServer(0)

    @After
    fun stop() = server.stop()

    /**
     * Returns on the results screen with one completed project, which both the outbox and the
     * local store hold.
     */
    private fun app() = AppDriver(server).launch().signUpVerified().generate("Northline")

    /**
     * Resolves a file name inside the activity's download folder.
     */
    private fun downloads(app: AppDriver, name: String) = File(NativeExports.downloads(app.activity), name)

    /**
     * The file must exist and have bytes; an empty file does not count as written.
     */
    private fun waitForFile(app: AppDriver, file: File) = app.waitFor(file.name) { file.isFile && file.length() > 0 }

    @Test
    fun historyListsSearchesAndOpensSavedProjects() {
        val app = app()
        // Two steps back go from results to history to the create view, as the last test traces
        // with the system back.
        app.activity.handleBack()
        app.activity.handleBack()
        app.idle()
        // The app keeps the last status it fetched, so refresh(true) is needed before the new
        // balance of 8 shows.
        server.addCredits("ana@example.com", 8)
        app.activity.refresh(true)
        app.waitFor("the balance") { app.activity.status.optInt("balance") == 8 }
        app.generate("Southpeak").activity.handleBack()
        app.activity.handleBack()
        app.idle()
        // The history list holds both projects before the search.
        app.click("See all").waitForText("Northline").waitForText("Southpeak")
        // The lowercase query still matches "Southpeak" and hides "Northline".
        app.type("Search creations", "south")
        assertFalse(app.has("Northline"))
        // Opening a history entry shows its results, with its "White background" output.
        app.click("Southpeak").waitForText("White background")
        assertEquals("Southpeak", app.activity.project!!.getString("name"))
    }

    @Test
    fun fullPreviewZoomsFitsDownloadsAndShares() {
        val app = app()
        // Tapping an output opens its full preview dialog.
        app.click("Transparent").waitForText("Share this output")
        // The position is recorded while the image is fitted, so zoom and Fit can be compared with
        // it.
        val fitted = app.position("Full preview")
        app.pinch("Full preview")
        assertNotEquals(fitted, app.position("Full preview"))
        app.click("Fit")
        // Fit brings the image back to the exact position it had before the pinch.
        assertEquals(fitted, app.position("Full preview"))
        app.click("Download this output")
        // The downloaded file keeps the name stored in the first output's "file" field.
        waitForFile(app, downloads(app, app.activity.project!!.getJSONArray("outputs").getJSONObject(0).getString("file")))
        app.click("Share this output")
        // The share action starts a chooser, and the actual send intent is nested in its
        // EXTRA_INTENT.
        val share = shadowOf(app.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The file is shared through a content URI under the app's FileProvider authority, not
        // through a file path.
        assertTrue(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().startsWith("content://com.calroro.logomaker.outputs/"))
        app.click("Close")
        assertFalse(app.has("Share this output"))
    }

    @Test
    fun exportWritesTheZipAndThe16By9Pdf() {
        val app = app()
        app.click("Download & export").waitForText("Download all · ZIP")
        app.click("Download all · ZIP")
        val zip = downloads(app, "Northline.zip")
        waitForFile(app, zip)
        // The ZIP export holds three entries.
        assertEquals(3, ZipFile(zip).use { it.size() })
        app.click("Download & export").waitForText("16:9 multipage PDF")
        app.click("16:9 multipage PDF")
        val pdf = downloads(app, "Northline.pdf")
        waitForFile(app, pdf)
        // ISO-8859-1 turns each byte into one character, so the PDF's markers can be searched as
        // text.
        val text = String(pdf.readBytes(), Charsets.ISO_8859_1)
        // 960 by 540 is the 16:9 page size, and /Count 2 means the document has two pages.
        assertTrue(text.startsWith("%PDF") && text.contains("/Count 2") && text.contains("/MediaBox [0 0 960 540]"))
    }

    @Test
    fun projectOptionsRenameFavoriteAndDelete() {
        val app = app()
        app.click("Project options").click("Rename / favorite / delete").waitForText("Project options")
        app.click("Rename").waitForText("Project name")
        // The wait is on the project model, so the rename is complete before the sheet is opened
        // again.
        app.type("Project name", "Northline Final").click("Save").waitFor("the new name") { app.activity.project!!.getString("name") == "Northline Final" }
        // The sheet closed after the rename, so it is reopened directly.
        app.activity.projectActions()
        app.idle()
        // The favorite flag is persisted on the single stored project.
        app.click("Favorite").waitFor("the favorite") { app.activity.local.list(app.activity.owner).single().optBoolean("favorite") }
        app.activity.projectActions()
        app.idle()
        // Once a project is a favorite, the same sheet offers to remove it.
        assertTrue(app.waitForText("Remove favorite").has("Remove favorite"))
        app.click("Delete from this device").waitForText("Delete this project?")
        // Deleting returns to history and empties the local store.
        app.click("Delete").waitFor("the deletion") { app.activity.screen == "history" && app.activity.local.list(app.activity.owner).isEmpty() }
    }

    @Test
    fun importLocalZipBackupRestoresTheProjects() {
        val app = app()
        // exportSet("zip") writes the same backup file that the export menu does.
        app.activity.exportSet("zip")
        val zip = downloads(app, "Northline.zip")
        waitForFile(app, zip)
        val id = app.activity.project!!.getString("id")
        // Removing the project locally leaves the backup as the only source to restore from.
        app.activity.local.remove(app.activity.owner, id)
        app.activity.destination("account")
        app.idle()
        app.click("Import local ZIP backup")
        // The picker intent is captured instead of opened, and the ZIP's file URI comes back as
        // its result.
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        app.waitForText("Northline")
        val restored = app.activity.local.list(app.activity.owner).single()
        // The restore keeps the project id and writes the output's asset file again.
        assertEquals(id, restored.getString("id"))
        assertTrue(app.activity.local.asset(app.activity.owner, id, restored.getJSONArray("outputs").getJSONObject(0).getString("file")).isFile)
    }

    @Test
    fun backGoesFromResultsToHistoryToTheEditorThenLeaves() {
        val app = app()
        app.click("Back")
        assertEquals("history", app.activity.screen)
        // The system back from history goes to the create view; a further back finishes the
        // activity.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        assertEquals("create", app.activity.screen)
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(app.activity.isFinishing)
    }
}
