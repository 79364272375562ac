/*
 * Tests the loudness header and the histogram by feeding the real UDP client from this test,
 * acting as the plugin. BeforeAll points the client at loopback on a free port, binds the plugin
 * socket one port up and starts the client; AfterAll stops it, closes the socket and restores the
 * meter style it saved. Tests send 46-byte 0xD5 status frames and a 0xD6 history burst, poll the
 * client or SoundMeter with waitUntil until the values arrive, then render HeaderView or
 * HistogramView, and read control messages back with awaitControl.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The loudness header and the histogram fed by the UDP client, with the test as the meter plugin,
 * all on loopback: data goes to the client's port P, control messages come back on P+1.
 */
@OptIn(ExperimentalTestApi::class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LoudnessViewsTest {
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * Its 200 ms timeout lets awaitControl recheck its deadline between reads.
     */
    private lateinit var plugin: DatagramSocket
    /**
     * Saved in startClient so the shared style can be put back after the tests change it.
     */
    private var style = MeterStyle.CLASSIC

    @BeforeAll
    fun startClient() {
        System.setProperty("java.awt.headless", "true")
        TestHome.use()
        style = AppSettings.meterStyle
        AppSettings.unicastHost = loopback.hostAddress
        AppSettings.unicastPort = TestHome.freeDataPort()
        plugin = DatagramSocket(InetSocketAddress(loopback, AppSettings.unicastPort + 1)).apply { soTimeout = 200 }
        MeterState.log("test: loudness views")
        MeterUdpClient.start()
    }

    @AfterAll
    fun stopClient() {
        MeterUdpClient.stopAllListeningAndReset()
        plugin.close()
        AppSettings.meterStyle = style
    }

    @Test
    fun `a 0xD5 frame through the client shows its integrated loudness in the header`() {
        AppSettings.showLoudness = true
        AppSettings.loudnessIntegratedView = true
        // The frame is resent on every poll until the client reports -23 integrated.
        waitUntil("integrated loudness") {
            send(statusFrame(time = 1f, shortTerm = -22f, integrated = -23f))
            MeterUdpClient.getIntegrated() == -23.0
        }
        runComposeUiTest {
            setContent { HeaderView(mutableStateOf(false)) }
            // Formatted with the default locale and matched as a substring, so the header's unit
            // or label around the number does not matter.
            onNodeWithText("%.1f".format(-23.0), substring = true).assertExists()
        }
    }

    @Test
    fun `a dialogue reading with no value shows its placeholder on one line`() = runComposeUiTest {
        AppSettings.showDialLoudness = true
        AppSettings.dialMomentaryView = true
        setContent { HeaderView(mutableStateOf(false)) }
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the text's layout, which gives its line count.
        onAllNodesWithText("  --   LUFS", useUnmergedTree = true).onFirst().performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        assertEquals(1, layouts.single().lineCount)
    }

    @Test
    fun `status frames and a history burst make the chart's samples, and a picked target is sent`() {
        AppSettings.meterStyle = MeterStyle.HISTO
        // Clears earlier samples so the checks below see only this test's data.
        SoundMeter.reset()
        waitUntil("live samples") {
            // Eleven frames from 20.0 to 22.0 s, short-term -21, resent until a sample at 20 s or
            // later is stored.
            for (i in 0..10) send(statusFrame(time = 20f + 0.2f * i, shortTerm = -21f, integrated = -23f))
            SoundMeter.samples.any { it.timeSec >= 20.0 }
        }
        // History at 1, 2 and 3 s, older than the live samples, with EBU and ATSC values that
        // differ.
        send(historyBurst(listOf(Triple(1f, -30f, -31f), Triple(2f, -29f, -28f), Triple(3f, -27f, -26f))))
        // The burst is placed ahead of the live samples, so the first sample is at 1 s.
        waitUntil("history burst") { SoundMeter.samples.firstOrNull()?.timeSec == 1.0 }

        val chart = SoundMeter.computeSamples(PseudoMode.SHORT_TERM, PseudoMode.SHORT_TERM, SoundMeter.offsets, 0.0)
        assertEquals(listOf(1.0, 2.0, 3.0), chart.take(3).map { it.timeSec })
        // The EBU series takes the second value of each point and the ATSC series the third.
        assertEquals(listOf(-30.0, -29.0, -27.0), chart.take(3).map { it.ebuLufs })
        assertEquals(listOf(-31.0, -28.0, -26.0), chart.take(3).map { it.atscLufs })
        // The live readings (short-term -21) follow the history.
        assertEquals(-21.0, chart.last().ebuLufs, 1e-4)
        assertEquals(-21.0, chart.last().atscLufs, 1e-4)

        runComposeUiTest {
            setContent { HistogramView() }
            onNodeWithText("ATSC A/85 -24").performClick()
            onNodeWithText("EBU R128 -23").performClick()
        }
        // awaitControl returns the first histo_target that arrives after the clicks.
        assertEquals(4, awaitControl("histo_target").getInt("index"))
    }

    @Test
    fun `in fill mode a short silence inside a run leaves the rest of the run filled`() = runComposeUiTest {
        AppSettings.histoEbuMode = StreamMode.FILL.ordinal; AppSettings.histoEbuHistoMode = PseudoMode.SHORT_TERM.ordinal
        AppSettings.histoAtscMode = StreamMode.OFF.ordinal; AppSettings.histoMomMode = StreamMode.OFF.ordinal
        // A window of 0.0, with EBU filled from short-term and the ATSC and momentary lines off.
        AppSettings.histoWindowSec = 0.0
        // Half-second history at -23, silent only at 10 s: too short a silence to break the run.
        SoundMeter.replaceSamples((0..80).map { Triple(it / 2.0, if (it == 20) -200.0 else -23.0, -23.0) })
        setContent { HistogramView(Modifier.size(1000.dp, 500.dp).testTag("histogram")) }
        val px = onNodeWithTag("histogram").captureToImage().toPixelMap()
        // The EBU fill (blue over the dark chart) in the right half, after the silence.
        val filled = (px.width / 2 until px.width).sumOf { x -> (0 until px.height).count { y -> px[x, y].let { it.blue - it.red > 0.15f } } }
        // More than a twentieth of all pixels, a tenth of the right half, must be blue fill.
        assertTrue(filled > px.width * px.height / 20, "only $filled blue pixels after the silence")
    }

    /** 46-byte 0xD5 status frame; byte 45 marks peaks and loudness valid, offsets are 0. */
    private fun statusFrame(time: Float, shortTerm: Float, integrated: Float): ByteArray {
        // Absolute puts at fixed offsets; bytes 17 to 20 stay zero.
        val f = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN)
        f.put(0, 0xD5.toByte())
        f.putFloat(1, -3f).putFloat(5, -4f).putFloat(9, -18f).putFloat(13, shortTerm + 1)
        f.putFloat(21, shortTerm).putFloat(25, integrated).putFloat(29, 6f)
        f.putFloat(33, -30f).putFloat(37, -25f).putFloat(41, time)
        f.put(45, 0x03)
        return f.array()
    }

    /** One 0xD6 fragment holding the whole burst: (time, EBU short-term, ATSC short-term) each. */
    private fun historyBurst(points: List<Triple<Float, Float, Float>>): ByteArray {
        val f = ByteBuffer.allocate(10 + 12 * points.size).order(ByteOrder.LITTLE_ENDIAN)
        // Header of 10 bytes: the 0xD6 type, four little-endian shorts 1, 0, 1 and the point
        // count, then a zero byte.
        f.put(0xD6.toByte()).putShort(1).putShort(0).putShort(1).putShort(points.size.toShort()).put(0)
        for ((t, ebu, atsc) in points) f.putFloat(t).putFloat(ebu).putFloat(atsc)
        return f.array()
    }

    /**
     * A fresh socket per frame, closed once sent.
     */
    private fun send(bytes: ByteArray) =
        DatagramSocket().use { it.send(DatagramPacket(bytes, bytes.size, loopback, AppSettings.unicastPort)) }

    private fun awaitControl(type: String): JSONObject {
        val buf = ByteArray(2048)
        val deadline = System.currentTimeMillis() + 5_000
        while (System.currentTimeMillis() < deadline) {
            val p = DatagramPacket(buf, buf.size)
            // A timeout just loops again, so the 5 s deadline is checked about every 200 ms.
            try { plugin.receive(p) } catch (_: SocketTimeoutException) { continue }
            val msg = runCatching { JSONObject(String(p.data, p.offset, p.length)) }.getOrNull() ?: continue
            if (msg.optString("type") == type) return msg
        }
        error("no $type arrived")
    }

    /**
     * Polls every 100 ms; with the default, gives up after 5 s with an IllegalStateException
     * naming what.
     */
    private fun waitUntil(what: String, timeoutMs: Long = 5_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(100)
        }
    }

}
