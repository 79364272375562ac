/*
 * Checks the client-port rule and the connection dialog. A DiscoveredServer is put straight into
 * the client's server list and clicked in ConnectionPage, and the test, which holds that server's
 * socket, receives the register_client the client then sends.
 */
package com.bravirix.meter

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.BeforeAll

@OptIn(ExperimentalTestApi::class)
class ServerPickerTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun home() = TestHome.use()
    }

    @Test
    fun `client ports from 6000 to 65535 are valid`() {
        // Both ends of 6000 to 65535 pass, while a value just outside either end, a non-digit and
        // an empty string fail.
        assertTrue(isValidClientPort("6000") && isValidClientPort("65535"))
        assertFalse(isValidClientPort("5999") || isValidClientPort("65536") || isValidClientPort("60a0") || isValidClientPort(""))
    }

    @Test
    fun `picking a server in the connection dialog connects to it`() {
        // The test is the meter server, on another loopback address (127.0.0.1 is a local plugin).
        DatagramSocket(InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0)).use { meter ->
            meter.soTimeout = 8000
            // A data port whose control-ack port (two above) is free too.
            val port = generateSequence { DatagramSocket(0).use { it.localPort } }
                .first { it + 2 <= 65535 && runCatching { DatagramSocket(it + 2).close() }.isSuccess }
            AppSettings.unicastPort = port
            // Added by hand, so the dialog lists it without any announce.
            val server = DiscoveredServer("127.0.0.2", meter.localPort, "Picker Meter", shmemAvailable = false)
            MeterUdpClient.getServerList().add(server)
            var closed = false
            runComposeUiTest {
                setContent { ConnectionPage(onClose = { closed = true }) }
                // displayName is the text the dialog shows for the entry.
                onNodeWithText(server.displayName).performClick()
            }
            // The click also closes the dialog through onClose.
            assertTrue(closed)
            // register_client carries the data port chosen above.
            assertEquals(port, TestHome.receive(meter, "register_client").getInt("client_port"))
            assertEquals(server.address, MeterUdpClient.currentServer?.address)
            // The client is stopped and the added entry removed, so other tests find neither a
            // connected client nor this entry.
            MeterUdpClient.stopAllListeningAndReset()
            MeterUdpClient.getServerList().removeAll { it.address == server.address }
        }
    }
}
