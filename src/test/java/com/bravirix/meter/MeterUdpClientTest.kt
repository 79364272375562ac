/*
 * Runs the real UDP client against a server socket that the test owns. An announce JSON sent to
 * the multicast port draws a register_client reply to that socket, and after that the test sends
 * level (0xE1) and loudness (0xD5) datagrams straight to the client's data port. The four tests
 * share one client and one clientPort, so they run in their @Order: the first registers, the
 * middle two feed frames, and the last relies on those frames stopping. Every check polls through
 * waitUntil because the client applies packets on its own threads.
 */
package com.bravirix.meter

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
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import kotlin.test.assertEquals

/**
 * The UDP client as the program starts it (MainKt), with the test as the meter
 * server, all on loopback. The unicast host setting points at this machine.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class MeterUdpClientTest {
    /**
     * Frames go to the client on this address; only the server socket uses 127.0.0.2.
     */
    private val loopback = InetAddress.getLoopbackAddress()
    // Another loopback address: the client keeps 127.0.0.1 for local shared-memory plugins.
    private val serverAddress = InetAddress.getByName("127.0.0.2")
    /**
     * Opened in startClient; it is where the client's register_client replies arrive.
     */
    private lateinit var server: DatagramSocket
    /**
     * Filled by the first test from register_client, and send uses it as the default destination
     * for every later frame.
     */
    private var clientPort = 0

    @BeforeAll
    fun startClient() {
        System.setProperty("java.awt.headless", "true")
        TestHome.use()
        AppSettings.unicastHost = loopback.hostAddress
        // A free port is chosen here, so the first test can require register_client to carry
        // exactly this port.
        AppSettings.unicastPort = TestHome.freeDataPort()
        // The 200 ms timeout lets awaitRegistration's loop wake up and re-announce every second
        // instead of blocking on receive.
        server = DatagramSocket(InetSocketAddress(serverAddress, 0)).apply { soTimeout = 200 }
        MeterUdpClient.start()
    }

    @AfterAll
    fun stopClient() {
        MeterUdpClient.stopAllListeningAndReset()
        server.close()
    }

    @Test
    @Order(1)
    fun `an announce makes the client register, and a level frame shows it connected with levels`() {
        AppSettings.debugConn = true
        // The client reports the data port it listens on, so register_client must carry the port
        // set in startClient.
        clientPort = awaitRegistration()
        assertEquals(AppSettings.unicastPort, clientPort)
        val ticks = MeterState.meterTick
        // Latched because the displayed level can fall back between polls; -80 is where the
        // display rests with no signal, so any value above it means a frame's peak reached the
        // meter.
        var peakShown = false
        waitUntil("status Connected and meter levels") {
            // A frame goes out on every 50 ms poll, so the condition is checked against a steady
            // stream rather than one packet that might be missed.
            send(levelFrame())
            peakShown = peakShown || MeterState.meters[0].displayLevelValue > -80.0
            // All three must hold at once: the status, a meter tick later than the one read before
            // the loop, and the latched peak.
            MeterState.currentStatus() is Connected && MeterState.meterTick > ticks && peakShown
        }
        // The debug line: the source is the server's address, whatever the manual address field
        // holds, and applied frames count as refreshes.
        AppSettings.unicastHost = "127.0.0.9"
        assertEquals(serverAddress.hostAddress, AppSettings.udpSourceIp())
        AppSettings.unicastHost = loopback.hostAddress
        // refreshCount only grows as frames are applied, so frames keep being sent while waiting
        // for it.
        waitUntil("a refresh rate") { send(levelFrame()); MeterCounters.INSTANCE.refreshCount() > 0 }
        AppSettings.debugConn = false
    }

    @Test
    @Order(2)
    fun `a 0xD5 frame sets the loudness values`() {
        // 46 bytes: the type at 0, four little-endian floats at 1 to 16, a flag byte at 17, bytes
        // 18 to 20 left zero, six floats at 21 to 44 and a flag byte at 45.
        val frame = ByteBuffer.allocate(46).order(ByteOrder.LITTLE_ENDIAN)
        frame.put(0, 0xD5.toByte())
        frame.putFloat(1, -3f).putFloat(5, -4f).putFloat(9, -18f).putFloat(13, -20f)
        frame.put(17, 0x02)
        frame.putFloat(21, -22f).putFloat(25, -23f).putFloat(29, 6f)
        frame.putFloat(33, -30f).putFloat(37, -25f).putFloat(41, 12f)
        frame.put(45, 0x07) // peak, loudness and Leq valid
        // Every float differs, so the assertions tie offsets to getters: 1 true peak, 13
        // momentary, 25 integrated, 29 loudness range, 33 and 37 the two Leq values; the floats at
        // 5, 9, 21 and 41 are not checked here.
        waitUntil("loudness values") {
            send(frame.array())
            MeterUdpClient.getIntegrated() == -23.0
        }
        assertEquals(-20.0, MeterUdpClient.getMomentary())
        assertEquals(6.0, MeterUdpClient.getLoudnessRange())
        assertEquals(-3.0, MeterUdpClient.getTruePeak())
        assertEquals(-30.0, MeterUdpClient.getLeqMomentary())
        assertEquals(-25.0, MeterUdpClient.getLeqIntegrated())
    }

    @Test
    @Order(3)
    fun `an E1 10-byte frame's channel-source code sets the detected format`() {
        // Turned on so the second wait can see surroundFormat follow the detected format.
        AppSettings.autoFormat = true
        waitUntil("detected format 7.1") {
            send(levelFrame(DetectedFormat.FILM7_1.code))
            MeterUdpClient.getDetectedFormat() == DetectedFormat.FILM7_1
        }
        // This is a separate wait because the layout can change after getDetectedFormat already
        // reports 7.1; no frames are sent inside it.
        waitUntil("auto-format to 7.1") { AppSettings.surroundFormat == MeterLayout.F71 }
    }

    @Test
    @Order(4)
    fun `3 s of silence bring the status back to Disconnected and rediscovery`() {
        // No frames are sent from here on, and the wait allows 8 s against the 3 s of silence the
        // test names, which leaves time for the status to change.
        waitUntil("status Disconnected", 8_000) { MeterState.currentStatus() is Disconnected }
        // After the disconnect, a fresh announce must make the client register again on the same
        // data port.
        assertEquals(AppSettings.unicastPort, awaitRegistration())
    }

    /** E1 level frame for meters 0 and 1: peaks 0 dB, rms -20 dB; with [code], the 10-byte form. */
    private fun levelFrame(code: Int? = null): ByteArray {
        val frame = byteArrayOf(0xE1.toByte(), 20, 20, 20, 20, 0, 0, 0, 0)
        // The optional code is appended as a tenth byte, cut to its low 8 bits by toByte.
        return if (code == null) frame else frame + code.toByte()
    }

    /**
     * Each call opens a throwaway socket on an ephemeral port and closes it after the one send.
     */
    private fun send(bytes: ByteArray, port: Int = clientPort) =
        DatagramSocket().use { it.send(DatagramPacket(bytes, bytes.size, loopback, port)) }

    /** Announces the server every second until register_client arrives; returns its client_port. */
    private fun awaitRegistration(): Int {
        // The announce names the server socket's address and port, and that is where the client
        // replies.
        val announce = JSONObject().put("type", "announce").put("ip", serverAddress.hostAddress)
            .put("port", server.localPort).put("device", "Test Meter").toString().toByteArray()
        val buf = ByteArray(2048)
        // Zero makes the first pass announce at once.
        var nextAnnounce = 0L
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            if (System.currentTimeMillis() >= nextAnnounce) {
                // Sent to loopback on the multicast port, not to a multicast group.
                send(announce, AppSettings.multicastPort)
                nextAnnounce = System.currentTimeMillis() + 1_000
            }
            val p = DatagramPacket(buf, buf.size)
            // A timeout just loops back, which re-checks the deadline and the announce timer.
            try { server.receive(p) } catch (_: SocketTimeoutException) { continue }
            // Datagrams that are not JSON, or JSON of another type, are skipped.
            val msg = runCatching { JSONObject(String(p.data, p.offset, p.length)) }.getOrNull() ?: continue
            if (msg.optString("type") == "register_client") return msg.getInt("client_port")
        }
        // Throws IllegalStateException once 20 s pass without a reply.
        error("no register_client arrived")
    }

    private fun waitUntil(what: String, timeoutMs: Long = 5_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // done runs before any sleep, so a condition that is already true returns at once;
        // otherwise it is retried every 50 ms until the deadline, when check throws
        // IllegalStateException with what in the message.
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

}
