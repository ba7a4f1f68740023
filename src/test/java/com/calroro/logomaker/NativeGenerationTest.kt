/*
 * Tests the static pricing and prompt helpers of NativeGeneration, and how complete handles a
 * failed or oversized output. A local JDK HttpServer stands in for the API: a request whose query
 * has action=asset gets the bytes in asset, and any other request gets the text in status. Each
 * test sets these fields before the call that reads them. generation() points NativeApi at this
 * server and builds a NativeGeneration over a project with one pending output, using a listener
 * that never asks to stop.
 */
package com.calroro.logomaker

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.util.zip.CRC32
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeGenerationTest {
    /**
     * The JSON returned for every request that is not an asset request. Tests change it between
     * calls.
     */
    private var status = ""
    private var asset = ByteArray(0)
    /**
     * Binding to port 0 on the loopback address picks any free port, which generation() then reads
     * back.
     */
    private val fake = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = if (exchange.requestURI.query.orEmpty().contains("action=asset")) asset else status.toByteArray()
            // The length is declared up front, so the body is sent exactly as the field holds it.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stop() = fake.stop(0)

    private fun json(text: String) = JSONObject(text)

    @Test
    fun quoteTakesTheScheduleThenTheMockupTotalThenTheAccountPrices() {
        val account = json("""{"image_credits":{"medium":5},"image_reference_credits":{"medium":2}}""")
        val schedule = json("""{"credit_schedule":{"maker":{"medium":10},"mockup":{"medium":10},"reference":{"medium":3},"internal_mockup_references_included":true},"mockup_quotes":{"medium":{}}}""")
        // The expected values follow from the schedule: a mockup is 10 plus one reference of 3,
        // making 13, while a maker with two references is 10 plus 2 × 3, making 16.
        assertEquals(13, NativeGeneration.quote(account, schedule, "mockup", "medium", 2))
        assertEquals(16, NativeGeneration.quote(account, schedule, "maker", "medium", 2))
        val total = json("""{"mockup_quotes":{"medium":{"total":20,"additional_reference_credits":4}}}""")
        // A mockup quote with a total uses it: 20 plus the additional 4 makes 24.
        assertEquals(24, NativeGeneration.quote(account, total, "mockup", "medium", 2))
        val shared = json("""{"mockup_quotes":{"medium":{"total":20,"shared_reference_cost":3}}}""")
        // A shared reference cost switches to the account prices: 5 medium, plus the shared 3,
        // plus 2 each for two references, which makes 12; the total of 20 does not appear.
        assertEquals(5 + 3 + 2 * 2, NativeGeneration.quote(account, shared, "mockup", "medium", 2))
        assertEquals(7 + 2, NativeGeneration.quote(account, json("""{"settings":{"tool_costs":{"maker":{"medium":7}}}}"""), "maker", "medium", 1))
        // A tool cost of 3, lower than the account's 5, gives 5 + 2. A tool cost of 7 gives 7 + 2,
        // so the larger of the two prices is used.
        assertEquals(5 + 2, NativeGeneration.quote(account, json("""{"settings":{"tool_costs":{"maker":{"medium":3}}}}"""), "maker", "medium", 1))
    }

    @Test
    fun mockupInstructionsAreCutTo2400BytesWithoutSplittingACharacter() {
        // Each emoji is 4 bytes in UTF-8, so the input is 4000 bytes, well over the 2400-byte
        // limit.
        val text = NativeGeneration.mockupInstructions(JSONObject().put("instructions", "😀".repeat(1000)), 1, 2, true)
        val bytes = text.toByteArray(Charsets.UTF_8)
        // A cut that respects 4-byte characters can end up to 3 bytes below 2400. Decoding and
        // re-encoding the text unchanged shows that no character was split.
        assertTrue(bytes.size in 2397..2400)
        assertEquals(text, String(bytes, Charsets.UTF_8))
        // The fixed lead-in survives the cut, so the cut falls in the user's part of the text.
        assertTrue(text.startsWith("Apply the exact source logo"))
    }

    private fun generation(): Pair<NativeGeneration, JSONObject> {
        val app = RuntimeEnvironment.getApplication()
        // Every NativeApi call in these tests goes to the local server.
        NativeApi.server = "http://127.0.0.1:${fake.address.port}"
        val listener = object : NativeGeneration.Listener {
            override fun changed(project: JSONObject, message: String) {}
            // Returning false means the generation never sees a request to stop.
            override fun stopped() = false
        }
        val generation = NativeGeneration(NativeApi(app.getSharedPreferences("test", 0)), LocalProjects(app.filesDir), "owner1", listener)
        // One pending transparent output tied to request r1 is all that complete needs to work on.
        val project = JSONObject().put("id", "p1").put("outputs", JSONArray().put(JSONObject().put("id", "o1").put("kind", "transparent").put("label", "Transparent").put("state", "pending").put("request_id", "r1")))
        return generation to project
    }

    private fun pngHeader(width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        val header = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeBytes("IHDR"); writeInt(width); writeInt(height); write(byteArrayOf(8, 6, 0, 0, 0)) } }.toByteArray()
        // 13 is the length of the IHDR data: 4 bytes of width, 4 of height and 5 more. The
        // four-letter chunk type is not counted.
        data.writeInt(13)
        data.write(header)
        // The CRC covers the chunk type and its data, which is the header array as written.
        data.writeInt(CRC32().apply { update(header) }.value.toInt())
        return out.toByteArray()
    }

    @Test
    fun completeKeepsAFailedOrOversizedOutputUnsaved() {
        val (generation, project) = generation()
        status = """{"ok":true,"project":{"status":"failed","error":"Blocked by the content policy."}}"""
        // The server's error text becomes the IOException's message, and the output is marked
        // failed.
        try { generation.complete(project, 0); fail() } catch (error: IOException) { assertEquals("Blocked by the content policy.", error.message) }
        assertEquals("failed", project.getJSONArray("outputs").getJSONObject(0).getString("state"))
        status = """{"ok":true,"project":{"status":"completed"}}"""
        // The asset is only a header that declares 5000 by 5000, with no image data after it.
        asset = pngHeader(5000, 5000)
        try { generation.complete(project, 0); fail() } catch (error: IOException) { assertEquals("The output exceeds the supported image size.", error.message) }
        // The oversized output gets no "file" entry, so nothing points at a saved asset.
        assertFalse(project.getJSONArray("outputs").getJSONObject(0).has("file"))
    }
}
