package com.calroro.logomaker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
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
    /**
     * Every Compose root ever created, dialogs included, in creation order. Roots are never
     * removed; detached ones are skipped when read.
     */
    private val roots = CopyOnWriteArrayList<ViewRootForTest>()
    lateinit var controller: ActivityController<ComposeMainActivity>
    val activity: ComposeMainActivity get() = controller.get()

    init {
        // Robolectric's native runtime looks up its JNI classes on the first file decode; from a
        // background thread that lookup can overflow the stack, so it is done here first.
        val png = File.createTempFile("warm", ".png")
        FileOutputStream(png).use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        android.graphics.BitmapFactory.decodeFile(png.path)
        png.delete()
        resumeComposeDispatcher()
        // FileProvider keeps the folders of the first test that shared a file; each test has its own.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // Registered before launch() so that the activity's first root is recorded too.
        ViewRootForTest.onViewCreatedCallback = { roots.add(it) }
        // With the choreographer paused, frames run only when the looper clock advances by the 16
        // ms delay, so each idle step drives one frame.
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
        // A null server leaves the previously set address in place.
        server?.let { NativeApi.server = it.url() }
        // An explicit component, so a link intent such as ACTION_VIEW also reaches this activity.
        intent.setClassName("com.calroro.logomaker", ComposeMainActivity::class.java.name)
        controller = Robolectric.buildActivity(ComposeMainActivity::class.java, intent).setup()
        idle()
        return this
    }

    /**
     * Each step advances the main looper clock by 16 ms, which is one frame. The default is four
     * frames.
     */
    fun idle(frames: Int = 4) = repeat(frames) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /** Idles the main thread while background work runs, until [condition] holds. */
    fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean): AppDriver {
        // Uses wall-clock time because background work runs in real time. The 10 ms sleep gives it
        // time between frames.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle(1)
            // Runs a few more frames once the condition holds, so the next action sees a settled
            // screen.
            if (condition()) return also { idle() }
            Thread.sleep(10)
        }
        throw AssertionError("Timed out waiting for $what; the screen shows ${texts()}")
    }

    fun waitForText(text: String, seconds: Int = 20) = waitFor("\"$text\"", seconds) { has(text) }

    private fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }.flatMap {
        // Lays out first so the semantics reflect the latest state. The merged tree puts a
        // button's label on its clickable node.
        it.measureAndLayoutForTest()
        it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun SemanticsNode.words(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.words() }.filter { it.isNotBlank() }

    /**
     * Matches substrings, so "Sign out" also finds "Sign out?".
     */
    fun has(text: String) = texts().any { it.contains(text) }

    /** The last control named exactly [text] (dialogs come after the screen), else the last that contains it; [first] takes the first. */
    private fun find(text: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<*>, first: Boolean = false): SemanticsNode =
        nodes().filter { it.config.contains(action) }.let { candidates ->
            val exact = candidates.filter { node -> node.words().any { it == text } }.ifEmpty { candidates.filter { node -> node.words().any { it.contains(text) } } }
            // Two exact "Create account" controls: without first, the later one wins, which is the
            // dialog or form button.
            if (first) exact.firstOrNull() else exact.lastOrNull()
        } ?: throw AssertionError("No control \"$text\"; the screen shows ${texts()}")

    fun enabled(text: String) = !find(text, SemanticsActions.OnClick).config.contains(SemanticsProperties.Disabled)

    fun click(text: String, first: Boolean = false): AppDriver {
        val node = find(text, SemanticsActions.OnClick, first)
        if (node.config.contains(SemanticsProperties.Disabled)) throw AssertionError("\"$text\" is disabled")
        // Calls the click action directly, without touch events, then lets frames run.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
        return this
    }

    fun type(label: String, text: String): AppDriver {
        // SetText replaces the whole field, so passing "" clears it.
        find(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
        return this
    }

    /** Where the element described [text] now stands, after its layer's zoom and pan. */
    fun position(text: String) = roots.firstNotNullOf { root -> root.semanticsOwner.getAllSemanticsNodes(true).firstOrNull { text in it.words() }?.positionInRoot }

    /** Spreads two fingers apart over the element described [text]. */
    fun pinch(text: String) {
        val root = roots.first { root -> root.semanticsOwner.getAllSemanticsNodes(true).any { text in it.words() } }
        val center = root.semanticsOwner.getAllSemanticsNodes(true).first { text in it.words() }.boundsInRoot.center
        val start = SystemClock.uptimeMillis()
        // All pointers share one down time and one y coordinate, so the fingers move only
        // horizontally.
        fun touch(action: Int, vararg spread: Float) {
            val properties = Array(spread.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(spread.size) { MotionEvent.PointerCoords().apply { x = center.x + spread[it]; y = center.y; pressure = 1f; size = 1f } }
            root.view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, spread.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
            idle(1)
        }
        // Encodes pointer index 1 in the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(MotionEvent.ACTION_DOWN, -20f)
        touch(MotionEvent.ACTION_POINTER_DOWN or second, -20f, 20f)
        // The offsets grow by 8 px per step, so the gap grows from 40 px to 168 px (±84) over
        // eight moves.
        for (step in 1..8) touch(MotionEvent.ACTION_MOVE, -20f - step * 8, 20f + step * 8)
        touch(MotionEvent.ACTION_POINTER_UP or second, -84f, 84f)
        touch(MotionEvent.ACTION_UP, -84f)
    }

    /** Draws each open window into one PNG, stacked top to bottom. */
    fun screenshot(file: File): File {
        // Zero-sized windows are dropped. If none remain, maxOf throws NoSuchElementException.
        val views = roots.filter { it.view.isAttachedToWindow }.map { it.view.rootView }.distinct().filter { it.width > 0 && it.height > 0 }
        val shot = Bitmap.createBitmap(views.maxOf { it.width }, views.sumOf { it.height }, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        // Shifts the canvas down after each window so the next one is drawn below it.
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
        // Takes the latest verification mail for this address, so a resend or another user's mail
        // does not interfere. A server is required here.
        val link = server!!.outbox().last { it.to == email && it.subject == "Verify your email" }.link
        java.net.URL(link).readBytes()
        click("I verified my email — check again")
        waitForText("Brand name")
        return this
    }

    /** Generates a logo from the create view and waits for the finished project on the results screen. */
    fun generate(brand: String): AppDriver {
        type("Brand name", brand).type("Instructions", "A mountain emblem").click("Generate")
        return finished()
    }

    /**
     * Allows 40 seconds. Both conditions are needed, because the status can read completed while
     * outputs are still being saved.
     */
    fun finished() = waitFor("the finished project", 40) { !activity.busy && activity.project?.optString("status") == "completed" }
}
