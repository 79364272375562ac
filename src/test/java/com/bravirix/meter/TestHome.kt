package com.bravirix.meter

import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import org.json.JSONObject

/**
 * One temporary home folder for the whole test run. AppDataDir resolves ~/.udpaudiometer once per
 * JVM, so every test class that touches the data folder calls [use] first, whatever the order.
 * The meter host is this machine, so nothing the client sends leaves loopback.
 */
object TestHome {
    val dir: File = File(System.getProperty("java.io.tmpdir"), "meter-test-home-${ProcessHandle.current().pid()}")

    fun use() {
        dir.mkdirs()
        System.setProperty("user.home", dir.path)
        AppSettings.unicastHost = "127.0.0.1"
    }

    /** The settings file as saved. */
    fun saved(): JSONObject = JSONObject(File(AppDataDir.getAppDataDir(), "UDPMeterAppSettings.json").readText())

    /** The next JSON datagram on [socket] whose type is [type]. */
    fun receive(socket: DatagramSocket, type: String): JSONObject {
        val buf = ByteArray(2048)
        while (true) {
            val packet = DatagramPacket(buf, buf.size)
            socket.receive(packet)
            val msg = runCatching { JSONObject(String(packet.data, 0, packet.length)) }.getOrNull()
            if (msg?.optString("type") == type) return msg
        }
    }

    /** A port P with P, P + 1 and P + 2 free: the client's data, control and ack ports. */
    fun freeDataPort(): Int {
        while (true) {
            val p = DatagramSocket(0).use { it.localPort }
            if (p + 2 <= 65535 && (1..2).all { runCatching { DatagramSocket(p + it).close() }.isSuccess }) return p
        }
    }
}
