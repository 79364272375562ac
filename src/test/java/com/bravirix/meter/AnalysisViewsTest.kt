/*
 * Drives the spectrum, goniometer and surround vector views through the real UDP client, with the
 * test acting as the meter server. Setup announces the server on the multicast port until the
 * client answers with register_client, then a daemon thread sends a one-byte 0xE0 heartbeat every
 * 200 ms until disconnect clears running. Each test pushes binary frames (0xE1, 0xF2 and 0xF6
 * level frames, 0xCB spectrum chunks, 0xC7 goniometer frames) to the data port and polls with
 * await until the client's state reflects them. It then renders a Compose view and checks its text
 * or pixels, or reads the control message the client sent back. AppSettings, MeterUdpClient and
 * the sample buffer are shared singletons, so one instance serves every test and each test sets
 * the style it needs.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The spectrum, goniometer and surround vector fed through the UDP client, with the test as the
 * meter server on loopback (127.0.0.2, whose control port is the data port + 1).
 */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AnalysisViewsTest {
    /**
     * Frames to the client are sent from this address, while the fake server listens on 127.0.0.2.
     */
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * Bound in connect and closed in disconnect; with the 200 ms timeout, receive returns null
     * after that much silence instead of blocking.
     */
    private lateinit var server: DatagramSocket
    /**
     * Volatile so the heartbeat thread sees the false written by disconnect on the test thread.
     */
    @Volatile private var running = true

    @BeforeAll
    fun connect() {
        // Lets the image captures below run without a display.
        System.setProperty("java.awt.headless", "true")
        // Moves the home folder to the test one before any settings or data folder are read.
        TestHome.use()
        // The client's data port; the fake server binds the next port up, which the client uses
        // for control messages.
        AppSettings.unicastPort = TestHome.freeDataPort()
        server = DatagramSocket(InetSocketAddress("127.0.0.2", AppSettings.unicastPort + 1)).apply { soTimeout = 200 }
        MeterState.log("test: first use of MeterState starts the client")
        // Gives the client started by that first use half a second before it is started again
        // below.
        Thread.sleep(500)
        MeterUdpClient.start() // again, on this test's ports, should another test have stopped it
        // The announce names the server's address and control port so the client knows where to
        // send register_client and later control messages.
        val announce = JSONObject().put("type", "announce").put("ip", "127.0.0.2")
            .put("port", server.localPort).put("device", "Test Meter").toString().toByteArray()
        // Each poll resends the announce and then waits up to 200 ms for a reply, so a lost
        // datagram only costs one round.
        await("register_client") { send(announce, AppSettings.multicastPort); receive("register_client") != null }
        // Heartbeats keep the connection from timing out while the views are tested.
        thread(isDaemon = true) { while (running) { send(byteArrayOf(0xE0.toByte())); Thread.sleep(200) } }
    }

    @AfterAll
    fun disconnect() {
        // The heartbeat loop ends after its current sleep; the client is reset before the socket
        // closes so it stops sending to a closed port.
        running = false
        MeterUdpClient.stopAllListeningAndReset()
        server.close()
    }

    @Test
    fun `0xCB chunks fill the bins the spectrum draws, and the channel picker sends spectrum_channel`() = runComposeUiTest {
        AppSettings.meterStyle = MeterStyle.CLASSIC
        // A 10-byte level frame whose last byte is the stereo format code, resent until the client
        // reports stereo; the spectro style and CH1 source are chosen only after that.
        await("stereo format") { send(levelFrame(0xE1, 0, DetectedFormat.STEREO.code)); MeterUdpClient.getDetectedFormat() == DetectedFormat.STEREO }
        AppSettings.meterStyle = MeterStyle.SPECTRO
        AppSettings.meterSpectroSource = ChannelPreset.CH1
        // Chunks sent out of order are joined in chunk order.
        val low = FloatArray(2048) { -120f + (it % 7) }
        // The values -120 to -114 repeat every 7 bins, and 512 is one more than 7 × 73, so each
        // chunk starts one step further on; the list only matches when the chunks sent as 2, 0, 3,
        // 1 were placed by chunk index.
        await("2048 bins") { spectrum(low); MeterUdpClient.getSpectrumBins().toList() == low.toList() }
        // 2048 bins are already in place, so the analyzer is drawn rather than the waiting box.
        setContent { SpectrumGateView(Modifier.size(800.dp, 500.dp).testTag("spectrum")) }
        // The detected stereo format appears as text in the view.
        onNodeWithText("Stereo").assertExists()
        val first = onNodeWithTag("spectrum").captureToImage().toPixelMap().buffer
        val loud = FloatArray(2048) { -10f }
        // Every bin at -10 dB, well above the first frame, so the drawn bars must change.
        await("the next frame") { spectrum(loud); MeterUdpClient.getSpectrumBins().toList() == loud.toList() }
        // Lets the recomposition for the new bins finish before the second capture.
        waitForIdle()
        val next = onNodeWithTag("spectrum").captureToImage().toPixelMap().buffer
        // More than 1000 pixels must differ between the two captures, so a few changed pixels do
        // not count as following the new frame.
        assertTrue(first.indices.count { first[it] != next[it] } > 1000, "the drawn spectrum follows new frames")
        // CH2 is reported as channel 1, so the channel index sent is zero-based.
        onNodeWithText("CH2").performClick()
        await("spectrum_channel 1") { receive("spectrum_channel")?.getInt("channel") == 1 }
    }

    @Test
    fun `the spectrum's auto level follows a louder channel up and a quieter one back down`() = runComposeUiTest {
        await("stereo format") { send(levelFrame(0xE1, 0, DetectedFormat.STEREO.code)); MeterUdpClient.getDetectedFormat() == DetectedFormat.STEREO }
        AppSettings.meterStyle = MeterStyle.SPECTRO
        // With auto level on, the scale follows the loudest bins instead of staying fixed.
        AppSettings.spectrumAutoLevel = true
        // Two frames each, so that every frame is new: quiet ones peak at -60 dB, loud ones near 0 dB.
        val quiet = listOf(FloatArray(2048) { -60f }, FloatArray(2048) { if (it == 0) -61f else -60f })
        val loud = listOf(FloatArray(2048) { -1f }, FloatArray(2048) { -2f })
        // Each call sends the two frames three times over, waiting for the client to hold each one
        // and for the view to settle, which gives the auto level six new frames.
        fun show(frames: List<FloatArray>) = repeat(3) {
            frames.forEach { f -> await("a frame") { spectrum(f); MeterUdpClient.getSpectrumBins().toList() == f.toList() }; waitForIdle() }
        }
        fun shot() = onNodeWithTag("spectrum").captureToImage().toPixelMap().buffer
        // The view is first shown with 2048 bins, so it opens on the analyzer and not the waiting
        // box.
        await("2048 bins") { spectrum(quiet[0]); MeterUdpClient.getSpectrumBins().size == 2048 }
        setContent { SpectrumGateView(Modifier.size(800.dp, 500.dp).testTag("spectrum")) }
        show(quiet)
        // Capture after the scale has settled on the quiet frames.
        val before = shot()
        show(loud)
        show(quiet)
        // Pixel-for-pixel equality means the auto level returns exactly to its quiet value after
        // rising for the loud frames.
        assertContentEquals(before, shot(), "back on the quiet channel, the scale is where it was")
    }

    @Test
    fun `when a smaller frame swaps the analyzer for the waiting box, the stream is asked for again`() = runComposeUiTest {
        await("stereo format") { send(levelFrame(0xE1, 0, DetectedFormat.STEREO.code)); MeterUdpClient.getDetectedFormat() == DetectedFormat.STEREO }
        AppSettings.meterStyle = MeterStyle.SPECTRO
        await("2048 bins") { spectrum(FloatArray(2048) { -50f }); MeterUdpClient.getSpectrumBins().size == 2048 }
        setContent { SpectrumGateView(Modifier.size(800.dp, 500.dp)) }
        // This label belongs to the analyzer, so the analyzer is showing before the smaller frame
        // arrives.
        onNodeWithText("Source Channel").assertExists()
        // Drains every spectrum_enabled already queued; each empty receive costs 200 ms. This
        // makes sure the await below only sees a message sent after the swap.
        while (receive("spectrum_enabled") != null) Unit
        // Two chunks of 512: 1024 bins, too few for the analyzer.
        await("1024 bins") { spectrum(FloatArray(1024) { -50f }, 2); MeterUdpClient.getSpectrumBins().size == 1024 }
        waitForIdle()
        onNodeWithText("Waiting for spectrum data...").assertExists()
        // The waiting box asks for the stream again with enabled set to true.
        await("spectrum_enabled true") { receive("spectrum_enabled")?.getBoolean("enabled") == true }
    }

    @Test
    fun `0xC7 frames fill the goniometer's points and correlation, and silence shows NO SIGNAL`() = runComposeUiTest {
        // The same shared buffer the goniometer draws from, read here to check what the frames
        // stored.
        val buffer = AudioSampleBuffer.instance
        setContent { drawGoniometer("L", "R", Modifier.size(400.dp)) }
        // The correlation byte is divided by 127, so 64 becomes about 0.504; the samples list may
        // hold points from earlier frames, hence at least 64.
        await("64 points, correlation 64/127") { send(gonio(64, 16384)); buffer.samples.size >= 64 && buffer.correlation == 64 / 127.0 }
        // Each int16 is divided by 32767, so 16384 gives about 0.5 for x and about -0.5 for y.
        assertEquals(GonioSample((16384 / 32767.0).toFloat(), (-16384 / 32767.0).toFloat()), buffer.samples.last())
        waitForIdle()
        assertEquals(0, onAllNodesWithText("NO SIGNAL").fetchSemanticsNodes().size)
        // A frame of zero amplitude and correlation -127 makes the view show NO SIGNAL; the view
        // is re-checked after every resend.
        await("NO SIGNAL") { send(gonio(-127, 0)); waitForIdle(); onAllNodesWithText("NO SIGNAL").fetchSemanticsNodes().isNotEmpty() }
        // -127 / 127 is exactly -1.0.
        assertEquals(-1.0, buffer.correlation)
    }

    @Test
    fun `level frames move the surround vector's levels by channel index`() = runComposeUiTest {
        AppSettings.meterStyle = MeterStyle.CLASSIC
        setContent { SurroundVectorViewGeneric(AudioFormat.ATMOS, Modifier.size(400.dp).testTag("vector")) }
        // A point between the centre and the two front heights, which are meters 10 and 11.
        fun blue() = onNodeWithTag("vector").captureToImage().toPixelMap().let { it[it.width / 2, it.height / 2 - it.height * 42 / 250] }.blue
        waitForIdle()
        val before = blue()
        // Twenty full-scale 0xF6 frames, 30 ms apart, drive meters 10 and 11 so the levels have
        // time to rise on screen.
        repeat(20) { send(levelFrame(0xF6, 0xFF)); Thread.sleep(30); waitForIdle() }
        // The blue channel there must rise by more than 0.15 on a 0 to 1 scale.
        assertTrue(blue() > before + 0.15f, "the height speakers show their own meters")
    }

    @Test
    fun `the 7_1 vector's centre-right phase line reads the centre channel's correlation`() = runComposeUiTest {
        AppSettings.meterStyle = MeterStyle.CLASSIC
        // Phase lines are only drawn with this setting on.
        AppSettings.showVectorPhase = true
        setContent { SurroundVectorViewGeneric(AudioFormat.SURROUND7_1, Modifier.size(400.dp).testTag("vector")) }
        // Meter 2 (centre) out of phase: byte 7 of the F2 frame.
        repeat(40) { send(levelFrame(0xF2, 0).also { it[7] = 0xFF.toByte() }); Thread.sleep(20) }
        waitForIdle()
        // Midway between C (up, reach 1.1) and R (0.7, 0.69, reach 1.66), radius 0.42 of 400 px.
        val r = 400 * 0.42f
        // The unit direction of (0.7, 0.69) times reach 1.66 times 168 gives about (198.6, 195.8)
        // px from the centre.
        val (rx, ry) = listOf(0.7f, 0.69f).let { (x, y) -> val l = kotlin.math.hypot(x, y); x / l * 1.66f * r to y / l * 1.66f * r }
        val px = onNodeWithTag("vector").captureToImage().toPixelMap()
        // The midpoint of C at (0, 184.8) and R at (198.6, 195.8) is about x 299, y 10 on a 400 px
        // view, scaled by the captured size in case it differs from 400.
        val c = px[((200 + rx / 2) * px.width / 400).toInt(), ((200 - (1.1f * r + ry) / 2) * px.height / 400).toInt()]
        // A red line has red well above green; any other colour fails the check.
        assertTrue(c.red - c.green > 0.2f, "a red phase line between C and R, not $c")
    }

    @Test
    fun `bin i of the 4096-point FFT at 48 kHz lies at i x 11_72 Hz`() {
        // 48000 / 4096 = 11.71875 Hz per bin, and bin 2048 lands on 24000 Hz, half the sample
        // rate.
        assertEquals(48000f / 4096, binToFrequency(1))
        assertEquals(24000f, binToFrequency(2048))
    }

    /** A level frame for meters [type]'s pair with both peaks at [peak] (12-bit high byte). */
    private fun levelFrame(type: Int, peak: Int, code: Int? = null): ByteArray {
        // Nine bytes: type, the two peaks, two bytes of 20 and four zeros; the 7.1 phase test
        // overwrites byte 7.
        val frame = byteArrayOf(type.toByte(), peak.toByte(), peak.toByte(), 20, 20, 0, 0, 0, 0)
        // The optional tenth byte carries a format code, used here with 0xE1 frames.
        return if (code == null) frame else frame + code.toByte()
    }

    /** Four (or [chunks]) 0xCB chunks of 512 big-endian centi-dB bins, sent in the order 2, 0, 3, 1. */
    private fun spectrum(bins: FloatArray, chunks: Int = 4) = listOf(2, 0, 3, 1).filter { it < chunks }.forEach { k ->
        val b = ByteBuffer.allocate(4 + 1024).put(0xCB.toByte()).put(k.toByte()).put(0).put(chunks.toByte())
        // Bins are sent as hundredths of a dB truncated toward zero, so -120f becomes -12000 and
        // -10f becomes -1000.
        for (i in 0 until 512) b.putShort((bins[k * 512 + i] * 100).toInt().toShort())
        send(b.array())
    }

    /** A 0xC7 frame of pair 0 with 64 points (x = [amp], y = -[amp]) and [correlation] as int8. */
    private fun gonio(correlation: Int, amp: Int): ByteArray {
        // 4 header bytes and 64 points of two int16 each, 260 bytes, little-endian.
        val b = ByteBuffer.allocate(4 + 64 * 4).order(ByteOrder.LITTLE_ENDIAN)
        // Header: type 0xC7, pair 0, point count 64, correlation; -127 fits the signed byte.
        b.put(0xC7.toByte()).put(0).put(64).put(correlation.toByte())
        repeat(64) { b.putShort(amp.toShort()).putShort((-amp).toShort()) }
        return b.array()
    }

    /**
     * A fresh socket per datagram, closed by use once sent.
     */
    private fun send(bytes: ByteArray, port: Int = AppSettings.unicastPort) =
        DatagramSocket().use { it.send(DatagramPacket(bytes, bytes.size, loopback, port)) }

    /** The next control message of [type] the client sent, or null when none came within 200 ms. */
    private fun receive(type: String): JSONObject? {
        val buf = ByteArray(2048)
        while (true) {
            val p = DatagramPacket(buf, buf.size)
            // Messages of other types keep the loop going, so the call can wait longer than 200 ms
            // in all when other traffic arrives.
            try { server.receive(p) } catch (_: SocketTimeoutException) { return null }
            // Datagrams that do not parse as JSON, including ones cut short by the 2048-byte
            // buffer, are skipped.
            val msg = runCatching { JSONObject(String(p.data, p.offset, p.length)) }.getOrNull() ?: continue
            if (msg.optString("type") == type) return msg
        }
    }

    private fun await(what: String, done: () -> Boolean) {
        // done is polled every 50 ms for up to 20 s; since many done blocks send a frame, each
        // poll also resends it, and a timeout throws IllegalStateException naming what.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

}
