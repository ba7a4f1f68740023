package com.calroro.logomaker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import standin.StandInServer

/** Starts the app as Android does and drives its Compose screens through the semantics tree. */
@OptIn(ExperimentalComposeUiApi::class)
class AppDriver(val server: StandInServer?) {
    private val roots = CopyOnWriteArrayList<ViewRootForTest>()
    lateinit var controller: ActivityController<ComposeMainActivity>
    val activity: ComposeMainActivity get() = controller.get()

    init {
        resumeComposeDispatcher()
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    companion object {
        /**
         * Robolectric clears the main looper between tests; a Compose dispatch it drops leaves
         * AndroidUiDispatcher.Main waiting for it forever. Runs what it holds so it posts again.
         */
        private fun resumeComposeDispatcher() {
            val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            val callback = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(dispatcher)
            (callback as Choreographer.FrameCallback).doFrame(System.nanoTime())
        }
    }

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): AppDriver {
        server?.let { NativeApi.server = it.url() }
        intent.setClassName("com.calroro.logomaker", ComposeMainActivity::class.java.name)
        controller = Robolectric.buildActivity(ComposeMainActivity::class.java, intent).setup()
        idle()
        return this
    }

    fun idle(frames: Int = 4) = repeat(frames) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /** Idles the main thread while background work runs, until [condition] holds. */
    fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean): AppDriver {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle(1)
            if (condition()) return also { idle() }
            Thread.sleep(10)
        }
        throw AssertionError("Timed out waiting for $what; the screen shows ${texts()}")
    }

    fun waitForText(text: String, seconds: Int = 20) = waitFor("\"$text\"", seconds) { has(text) }

    private fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }.flatMap {
        it.measureAndLayoutForTest()
        it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.words() }.filter { it.isNotBlank() }

    fun has(text: String) = texts().any { it.contains(text) }

    /** The last control named exactly [text] (dialogs come after the screen), else the last that contains it; [first] takes the first. */
    private fun find(text: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<*>, first: Boolean = false): SemanticsNode =
        nodes().filter { it.config.contains(action) }.let { candidates ->
            val exact = candidates.filter { node -> node.words().any { it == text } }.ifEmpty { candidates.filter { node -> node.words().any { it.contains(text) } } }
            if (first) exact.firstOrNull() else exact.lastOrNull()
        } ?: throw AssertionError("No control \"$text\"; the screen shows ${texts()}")

    fun enabled(text: String) = !find(text, SemanticsActions.OnClick).config.contains(SemanticsProperties.Disabled)

    fun click(text: String, first: Boolean = false): AppDriver {
        val node = find(text, SemanticsActions.OnClick, first)
        if (node.config.contains(SemanticsProperties.Disabled)) throw AssertionError("\"$text\" is disabled")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        return this
    }

    fun type(label: String, text: String): AppDriver {
        find(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
        return this
    }

    /** Draws each open window into one PNG, stacked top to bottom. */
    fun screenshot(file: File): File {
        val views = roots.filter { it.view.isAttachedToWindow }.map { it.view.rootView }.distinct().filter { it.width > 0 && it.height > 0 }
        val shot = Bitmap.createBitmap(views.maxOf { it.width }, views.sumOf { it.height }, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        for (view in views) { view.draw(canvas); canvas.translate(0f, view.height.toFloat()) }
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /** Signs up through the login view and opens the verification link from the outbox. */
    fun signUpVerified(email: String = "ana@example.com", username: String = "ana", password: String = "correct horse"): AppDriver {
        waitForText("Create account")
        click("Create account", first = true).type("Email", email).type("Username", username).type("Password", password).type("Confirm password", password)
        click("Create account")
        waitForText("Verify your email")
        val link = server!!.outbox().last { it.to == email && it.subject == "Verify your email" }.link
        java.net.URL(link).readBytes()
        click("I verified my email — check again")
        waitForText("Brand name")
        return this
    }
}
