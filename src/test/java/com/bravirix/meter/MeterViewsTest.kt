/*
 * Draws the level meters through MeterView in a Compose test host and checks them pixel by pixel,
 * while the test acts as the meter server that registers the shared UDP client in connect. A
 * daemon thread sends a one-byte 0xE0 datagram every 200 ms for as long as the class runs. feed
 * sends level frames for one pair, and capture renders the tagged MeterView to a PixelMap, where
 * lit counts strongly coloured pixels in a slice of the width. The last three tests call the
 * segment, colour and peak-hold code directly, with no UI or network.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PixelMap
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The level meters that MeterView picks, fed with level frames through the UDP client (the test is
 * the meter server on loopback, 127.0.0.2, control port = data port + 1), and the rules the bars
 * rest on.
 */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MeterViewsTest {
    private val loopback = InetAddress.getLoopbackAddress()
    private lateinit var server: DatagramSocket
    /**
     * Volatile so the sender thread sees disconnect clear it; the thread reads it once per 200 ms
     * loop.
     */
    @Volatile private var running = true

    @BeforeAll
    fun connect() {
        System.setProperty("java.awt.headless", "true")
        // Points user.home at a new temporary directory before MeterState is first touched below.
        System.setProperty("user.home", Files.createTempDirectory("meter-home").toString())
        AppSettings.unicastHost = loopback.hostAddress
        AppSettings.unicastPort = TestHome.freeDataPort()
        server = DatagramSocket(InetSocketAddress("127.0.0.2", AppSettings.unicastPort + 1)).apply { soTimeout = 200 }
        MeterState.log("test: first use of MeterState starts the client")
        // Gives the client started by that first use time to come up before start is called again.
        Thread.sleep(500)
        MeterUdpClient.start() // again, on this test's ports, should another test have stopped it
        val announce = JSONObject().put("type", "announce").put("ip", "127.0.0.2")
            .put("port", server.localPort).put("device", "Test Meter").toString().toByteArray()
        // Each attempt sends one announce and then waits up to 200 ms for register_client;
        // attempts repeat every 50 ms for up to 20 s.
        await("register_client") { send(announce, AppSettings.multicastPort); registered() }
        // Runs until disconnect clears running, and as a daemon it cannot keep the JVM alive if
        // disconnect never runs.
        thread(isDaemon = true) { while (running) { send(byteArrayOf(0xE0.toByte())); Thread.sleep(200) } }
    }

    @AfterAll
    fun disconnect() {
        running = false
        MeterUdpClient.stopAllListeningAndReset()
        server.close()
    }

    @Test
    fun `CLASSIC Stereo lights the bars of the pair the frames feed, not the next pair`() = runComposeUiTest {
        show(MeterStyle.CLASSIC, ChannelLayout.Stereo)
        feed(0xF1)
        val image = capture()
        // The left quarter must hold at least 500 more lit pixels than the second quarter, and the
        // strip from 0.25 to 0.27 is counted in neither.
        assertTrue(lit(image, 0.0, 0.25) > 500 + lit(image, 0.27, 0.5))
    }

    @Test
    fun `CLASSIC Surround lights its bank when the front pair gets levels`() = runComposeUiTest {
        show(MeterStyle.CLASSIC, ChannelLayout.Surround)
        // Measured before feeding, so only the growth the frames cause is compared.
        val before = lit(capture(), 0.0, 1.0)
        feed(0xF1)
        assertTrue(lit(capture(), 0.0, 1.0) > before + 500)
    }

    @Test
    fun `MODERN Atmos lights its mini bars when the front pair gets levels`() = runComposeUiTest {
        show(MeterStyle.MODERN, ChannelLayout.Atmos)
        // Only the right half is measured, and the gain there must exceed 200 pixels.
        val before = lit(capture(), 0.5, 1.0)
        feed(0xF1)
        assertTrue(lit(capture(), 0.5, 1.0) > before + 200)
    }

    @Test
    fun `VU Stereo prints the level of both needles once frames arrive`() = runComposeUiTest {
        AppSettings.showLoudness = true
        // Set before show, which composes with whatever settings are current at that moment.
        AppSettings.stereoPair = StereoPair.ST12
        show(MeterStyle.VU, ChannelLayout.Stereo)
        // Before any frame, both needle readouts show -∞; after feeding, none of them may.
        assertEquals(2, onAllNodesWithText("-∞").fetchSemanticsNodes().size)
        feed(0xF1)
        assertEquals(0, onAllNodesWithText("-∞").fetchSemanticsNodes().size)
    }

    @Test
    fun `every style and layout MeterView lists has its own view`() = runComposeUiTest {
        // Composed once; the loop below swaps style and layout through AppSettings and lets the
        // running composition pick them up.
        show(MeterStyle.CLASSIC, ChannelLayout.Mono)
        // The pairs expected to have a view are CLASSIC with every layout but Mix, VU with Stereo,
        // Surround and Mix, MODERN with every layout but Mono and Mix, and SPECTRO and HISTO with
        // Stereo only.
        val listed = ChannelLayout.entries.filter { it != ChannelLayout.Mix }.map { MeterStyle.CLASSIC to it } +
            listOf(ChannelLayout.Stereo, ChannelLayout.Surround, ChannelLayout.Mix).map { MeterStyle.VU to it } +
            ChannelLayout.entries.filter { it != ChannelLayout.Mono && it != ChannelLayout.Mix }.map { MeterStyle.MODERN to it } +
            listOf(MeterStyle.SPECTRO to ChannelLayout.Stereo, MeterStyle.HISTO to ChannelLayout.Stereo)
        for ((style, layout) in listed) {
            AppSettings.meterStyle = style
            AppSettings.meterMode = layout
            // Two frames on the stopped clock, so the new view is composed before the search.
            repeat(2) { mainClock.advanceTimeByFrame() }
            // Any node whose text contains this phrase means the pair fell through to the
            // placeholder, and the message names the failing pair.
            val fallback = onAllNodesWithText("layout not yet ported", substring = true).fetchSemanticsNodes()
            assertEquals(0, fallback.size, "$style / $layout")
        }
    }

    @Test
    fun `a level lights the segments at and below it, and the needle spans -20 to +3 VU`() {
        for (scale in MeterScale.entries) {
            // Four segments at 0, -20, -40 and -60 dBFS, shown in the scale's own units
            val states = segmentStates(-90.0, scale.toScale(-20.0), -90.0, scale.toScale(0.0), scale.toScale(-60.0), 4, AppSettings)
            // Worked case: at a level of -20 dBFS the 0 dBFS segment stays dark while the -20, -40
            // and -60 segments light, so a segment lights once the level reaches it, in every
            // scale.
            assertEquals(listOf(false, true, true, true), states, "$scale")
        }
        // -20 dBFS reads 0 on the dBu scale.
        assertEquals(0.0, MeterScale.DBU.toScale(-20.0))
        // The needle reads the fast average, 20 dB under the rms level: -38 dB is 0 VU (-18 dBFS rms)
        assertEquals(-61.0, VuScale.needleAngle(-58.0), 1e-9)
        // With -38 as 0 VU, -58 is -20 VU and -35 is +3 VU, the two ends of the needle at -61 and
        // 61; 0 VU falls at about 22.7, not at the middle.
        assertEquals(22.7, VuScale.needleAngle(-38.0), 0.1)
        assertEquals(61.0, VuScale.needleAngle(-35.0), 1e-9)
    }

    @Test
    fun `dBFS segments turn yellow below -9, red from -9 and purple from -1`() {
        AppSettings.meterScale = MeterScale.DBFS
        AppSettings.colorScheme = false
        // 61 segments from 0 down to -60 dBFS: segment i is at -i dBFS
        val colors = HistogramCache().apply { update(61, 0.0, -60.0, AppSettings) }
        val purple = Color(0xFFBF5AF2)
        val red = Color(0xFFFF453A)
        val yellow = Color(0xFFFFD60A)
        val green = Color(0xFF30D158)
        // Indices 0 and 1 (0 and -1 dBFS) are purple, 2 to 9 red, 10 to 19 yellow and 20 onward
        // green, all read as lit segments.
        assertEquals(listOf(purple, purple, red, red, yellow, yellow, green), listOf(0, 1, 2, 9, 10, 19, 20).map { colors.getColor(it, true) })
        // An unlit segment keeps its colour at 15 percent alpha; index 60 is -60 dBFS, in the
        // green band.
        assertEquals(green.copy(alpha = 0.15f), colors.getColor(60, false))
    }

    @Test
    fun `a peak holds, a lower one leaves it, and it falls back 1_25 dB per 50 ms tick to -80`() {
        AppSettings.showLoudness = true
        // stop is called on the fresh channel, and the test drives the ticks below itself with
        // onTick.
        val channel = ChannelInfo().apply { stop() }
        channel.submitPeak(-6.0)
        // A lower peak does not replace the held -6.
        channel.submitPeak(-12.0)
        assertEquals(-6.0, channel.displayLevelValue)
        repeat(4) { ChannelInfo.onTick(channel) }
        // Four ticks of 1.25 dB: -6 minus 5 gives -11.
        assertEquals(-11.0, channel.displayLevelValue, 1e-9)
        repeat(100) { ChannelInfo.onTick(channel) }
        // Another 100 ticks would reach -136 without a floor; the display stops at -80.
        assertEquals(-80.0, channel.displayLevelValue)
    }

    private fun ComposeUiTest.show(style: MeterStyle, layout: ChannelLayout) {
        // The meters are reset so levels from an earlier test do not show in the capture.
        MeterState.meters.forEach { it.reset() }
        AppSettings.meterStyle = style
        AppSettings.meterMode = layout
        // The VU needles' spring runs on every frame, so the test clock is moved by hand
        mainClock.autoAdvance = false
        // Fixed at 1000 by 500 dp and tagged, so capture and the width fractions in lit refer to
        // the same area.
        setContent { MeterView(Modifier.size(1000.dp, 500.dp).testTag("meters")) }
        // Advances 100 ms so the first frames are composed while the clock is held.
        mainClock.advanceTimeBy(100)
    }

    /** Level frames for [type]'s pair: peaks at -6 dBFS (raw 160), rms at -20 dBFS (raw 320). */
    private fun ComposeUiTest.feed(type: Int) = repeat(15) {
        // 15 frames 30 ms apart in real time, about 450 ms, because the client applies each
        // datagram on its own thread; one UI frame is advanced after each so the display follows.
        send(byteArrayOf(type.toByte(), 10, 10, 20, 20, 0, 0, 0, 0))
        Thread.sleep(30)
        mainClock.advanceTimeByFrame()
    }

    private fun ComposeUiTest.capture(): PixelMap {
        // One more frame, so the latest levels are drawn before the image is taken.
        mainClock.advanceTimeByFrame()
        return onNodeWithTag("meters").captureToImage().toPixelMap()
    }

    /** Opaque, strongly coloured pixels (lit segments) between the fractions [from] and [to] of the width. */
    private fun lit(image: PixelMap, from: Double, to: Double): Int {
        var count = 0
        // Covers columns from width times from, rounded down, up to but not including width times
        // to; in an image 1000 pixels wide, 0.0 to 0.25 covers x 0 to 249.
        for (x in (image.width * from).toInt() until (image.width * to).toInt()) {
            for (y in 0 until image.height) {
                val c = image[x, y]
                val high = maxOf(c.red, c.green, c.blue)
                // A pixel counts only if it is nearly opaque, has a bright top channel and shows
                // at least 0.35 between its highest and lowest channel: the green (0.19, 0.82,
                // 0.35) counts, a grey (0.8, 0.8, 0.8) does not.
                if (c.alpha > 0.9f && high > 0.6f && high - minOf(c.red, c.green, c.blue) > 0.35f) count++
            }
        }
        return count
    }

    private fun send(bytes: ByteArray, port: Int = AppSettings.unicastPort) =
        DatagramSocket().use { it.send(DatagramPacket(bytes, bytes.size, loopback, port)) }

    /** Whether the client sent register_client within 200 ms. */
    private fun registered(): Boolean {
        val buf = ByteArray(2048)
        while (true) {
            val p = DatagramPacket(buf, buf.size)
            // A receive that times out after 200 ms ends the check with false, and await then
            // sends another announce.
            try { server.receive(p) } catch (_: java.net.SocketTimeoutException) { return false }
            // Non-JSON datagrams and other message types are read past, each receive with its own
            // 200 ms timeout.
            val msg = runCatching { JSONObject(String(p.data, p.offset, p.length)) }.getOrNull() ?: continue
            if (msg.optString("type") == "register_client") return true
        }
    }

    private fun await(what: String, done: () -> Boolean) {
        // A 20 s limit, after which check throws with what in the message.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

}
