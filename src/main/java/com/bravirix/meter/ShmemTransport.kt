/*
 * Connects to another process through named Windows shared memory and semaphores whose names are
 * built from a port number, and turns what it reads into callbacks. A data mapping holds a 64-slot
 * ring of binary frames that one reader thread drains and routes by first byte. A control mapping
 * holds a 16-slot command ring written by send and a 16-slot ack ring drained by a second thread
 * into onControlFrame. send does nothing until connect succeeds, and disconnect stops both threads
 * before releasing the mappings and semaphores.
 */
package com.bravirix.meter

import java.nio.charset.StandardCharsets
import kotlin.concurrent.thread
import org.json.JSONObject

class ShmemTransport {
    /**
     * These callbacks run on the reader threads, not on the caller's thread.
     */
    var onLoudnessFrame: ((ByteArray) -> Unit)? = null
    var onTimecodeFrame: ((ByteArray) -> Unit)? = null
    var onSpectrumFrame: ((ByteArray) -> Unit)? = null
    var onHistoryFrame: ((ByteArray) -> Unit)? = null
    var onMeterFrame: ((ByteArray) -> Unit)? = null
    var onControlFrame: ((String) -> Unit)? = null
    var onDataSignal: (() -> Unit)? = null

    val isConnected: Boolean get() = dataMap != null && running

    // The client's names for the callbacks above.
    fun setOnHeartbeat(f: (() -> Unit)?) { onDataSignal = f }
    fun setOnMeterPacket(f: ((ByteArray) -> Unit)?) { onMeterFrame = f }
    fun setOnLoudnessPacket(f: ((ByteArray) -> Unit)?) { onLoudnessFrame = f }
    fun setOnHistoryPacket(f: ((ByteArray) -> Unit)?) { onHistoryFrame = f }
    fun setOnSpectrumPacket(f: ((ByteArray) -> Unit)?) { onSpectrumFrame = f }
    fun setOnTimecodePacket(f: ((ByteArray) -> Unit)?) { onTimecodeFrame = f }
    fun setOnControlMessage(f: ((String) -> Unit)?) { onControlFrame = f }

    private var dataMap: NativeBuffer? = null
    private var ctrlMap: NativeBuffer? = null
    private var dataSignal: IpcHandle? = null
    private var commandSignal: IpcHandle? = null
    private var ackSignal: IpcHandle? = null
    private var dataReaderThread: Thread? = null
    private var ackReaderThread: Thread? = null
    /**
     * Volatile because the reader threads poll it while connect and disconnect change it from
     * another thread.
     */
    @Volatile private var running = false
    private var port = 0
    // Offset of the consumer index inside the data mapping
    private var readIndex = 0

    private fun log(msg: String) = MeterState.log(msg)

    fun connect(port: Int): Boolean {
        // Tears down any earlier connection first, so a second connect releases the previous
        // port's resources before opening new ones.
        disconnect()
        if (!System.getProperty("os.name").lowercase().contains("win")) {
            log("ShmemTransport: unavailable on this OS (${System.getProperty("os.name")})")
            return false
        }
        this.port = port
        val dataName = "Local\\udpmeter_data_$port"
        val ctrlName = "Local\\udpmeter_ctrl_$port"
        val dataSemName = "Local\\udpmeter_sig_$port"
        val commandSemName = "Local\\udpmeter_cmd_$port"
        val ackSemName = "Local\\udpmeter_ack_$port"

        // The data mapping is tried once; the control mapping and each semaphore below get up to
        // 10 attempts with pauses between them.
        val d = WinIpc.openSharedMemory(dataName, DATA_MAP_SIZE)
        if (d == null) {
            log("ShmemTransport: data mapping not found for $dataName")
            return false
        }
        dataMap = d

        var c: NativeBuffer? = null
        for (attempt in 0 until 10) {
            c = WinIpc.openSharedMemory(ctrlName, ACK_MAP_SIZE)
            if (c != null) break
            if (attempt < 9) pause(50)
        }
        if (c == null) {
            log("ShmemTransport: ctrl mapping not found for $ctrlName after retries")
            disconnect()
            return false
        }
        ctrlMap = c
        dataSignal = openSemaphore(dataSemName)
        commandSignal = openSemaphore(commandSemName)
        ackSignal = openSemaphore(ackSemName)
        if (dataSignal == null || commandSignal == null || ackSignal == null) {
            log("ShmemTransport: semaphore open failed after retries")
            disconnect()
            return false
        }

        // Set before the threads start, since each loop exits as soon as it reads false.
        running = true
        dataReaderThread = thread(isDaemon = true, name = "ShmemDataReader-$port") {
            val map = dataMap ?: return@thread
            while (running) {
                val signal = dataSignal ?: break
                // The 200 ms timeout lets the loop re-check running even when no signal arrives.
                if (!signal.waitFor(WAIT_TIMEOUT_MS)) continue
                // onDataSignal fires on every signalled wake, not once per connection.
                onDataSignal?.invoke()

                // Drains until the consumer index reaches the producer index, so every frame
                // queued before this wake is handled.
                while (running) {
                    val readIdx = map.readUnsignedShort(readIndex)
                    val writeIdx = map.readUnsignedShort(DATA_WRITE_OFFSET)
                    if (readIdx == writeIdx) break
                    // Each slot is a 2-byte big-endian length followed by up to 1220 payload
                    // bytes; for example readIdx 3 starts at 64 + 3 * 1222 = 3730.
                    val slotOffset = SHMEM_HEADER_BYTES + readIdx * SLOT_STRIDE
                    val frameLen = (map.readUnsignedByte(slotOffset) shl 8) or map.readUnsignedByte(slotOffset + 1)
                    // A length of zero or above 1220 is skipped, but the slot is still released
                    // and the index advanced below.
                    if (frameLen in 1..MAX_PAYLOAD) {
                        val frame = map.readBytes(slotOffset + 2, frameLen)
                        // While processing is paused, frames are consumed but dropped; a first
                        // byte matching no branch is dropped too.
                        if (!MeterUdpClient.isProcessingPaused && frame.isNotEmpty()) when (frame[0].toInt() and 0xFF) {
                            in 0xE1..0xE6, in 0xF1..0xF8 -> onMeterFrame?.invoke(frame)
                            0xD5 -> onLoudnessFrame?.invoke(frame)
                            0xFA -> onTimecodeFrame?.invoke(frame)
                            0xCB -> onSpectrumFrame?.invoke(frame)
                            0xD6 -> onHistoryFrame?.invoke(frame)
                            0xC7 -> onMeterFrame?.invoke(frame)
                        }
                    }
                    // Zeroing the length marks the slot empty before the consumer index moves past
                    // it; the index wraps to 0 after slot 63.
                    map.writeZeros(slotOffset, 2)
                    map.writeShort(readIndex, (readIdx + 1) % DATA_SLOT_COUNT)
                }
            }
            log("ShmemTransport: data reader exited")
        }
        ackReaderThread = thread(isDaemon = true, name = "ShmemAckReader-$port") {
            val map = ctrlMap ?: return@thread
            while (running) {
                val signal = ackSignal ?: break
                if (!signal.waitFor(WAIT_TIMEOUT_MS)) continue
                while (running) {
                    val readIdx = map.readUnsignedShort(ACK_READ_OFFSET)
                    val writeIdx = map.readUnsignedShort(ACK_WRITE_OFFSET)
                    if (writeIdx == readIdx) break
                    // Ack slots start at 8200 and are 512 bytes each, holding strings of 1 to 510
                    // bytes.
                    val slotOffset = ACK_HEADER_OFFSET + readIdx * ACK_SLOT_SIZE
                    val len = (map.readUnsignedByte(slotOffset) shl 8) or map.readUnsignedByte(slotOffset + 1)
                    if (len in 1..(CTRL_SLOT_SIZE - 2)) {
                        val status = map.readString(slotOffset + 2, len)
                        if (status.isNotEmpty()) onControlFrame?.invoke(status)
                    }
                    map.writeZeros(slotOffset, 2)
                    map.writeShort(ACK_READ_OFFSET, (readIdx + 1) % ACK_SLOT_COUNT)
                }
            }
            log("ShmemTransport: ack reader exited")
        }
        log("✅ ShmemTransport: connected to port $port")
        return true
    }

    fun disconnect() {
        val wasOpen = running || dataMap != null
        // Clearing running and then signalling both semaphores lets readers that are waiting wake
        // early and leave within the 300 ms joins.
        running = false
        dataSignal?.signal()
        ackSignal?.signal()
        dataReaderThread?.join(JOIN_TIMEOUT_MS)
        ackReaderThread?.join(JOIN_TIMEOUT_MS)
        dataReaderThread = null
        ackReaderThread = null
        // Released only after the joins, since each reader keeps its own reference to its mapping.
        dataMap?.release(); dataMap = null
        ctrlMap?.release(); ctrlMap = null
        dataSignal?.close(); dataSignal = null
        commandSignal?.close(); commandSignal = null
        ackSignal?.close(); ackSignal = null
        if (wasOpen) log("ShmemTransport: closed port $port")
    }

    fun send(message: JSONObject) {
        val map = ctrlMap ?: return
        val signal = commandSignal ?: return
        if (!running) return
        val bytes = message.toString().toByteArray(StandardCharsets.UTF_8)
        // Payloads longer than 510 bytes, the slot size less its 2-byte length header, are cut to
        // 510.
        val len = bytes.size.coerceAtMost(CTRL_SLOT_SIZE - 2)
        if (len <= 0) return
        // The command index at offset 2 names the next slot to fill; for example slot 15 starts at
        // 4 + 15 * 512 = 7684, and the index then wraps to 0.
        val slot = map.readUnsignedShort(CTRL_INDEX_SLOT)
        val slotOffset = CTRL_SLOTS_OFFSET + slot * CTRL_SLOT_SIZE
        map.writeBytes(slotOffset, byteArrayOf((len shr 8).toByte(), len.toByte()), 0, 2)
        map.writeBytes(slotOffset + 2, bytes, 0, len)
        // The index moves only after the slot is written, and the semaphore is signalled last, so
        // the peer is woken once the data is in place.
        map.writeShort(CTRL_INDEX_SLOT, (slot + 1) % CTRL_SLOT_COUNT)
        signal.signal()
    }

    fun requestHistory() = send(JSONObject().put("type", "history_request"))

    private fun openSemaphore(name: String): IpcHandle? {
        // Nine pauses separate the ten attempts, roughly 450 ms before giving up.
        repeat(10) { attempt ->
            WinIpc.openSemaphore(name)?.let { return it }
            if (attempt < 9) pause(50)
        }
        return null
    }

    private fun pause(delayMs: Long) {
        try {
            Thread.sleep(50)
        } catch (_: InterruptedException) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt()
        }
    }

    companion object {
        private const val WAIT_TIMEOUT_MS = 200
        private const val JOIN_TIMEOUT_MS = 300L
        // Control mapping: command ring index at 2, command slots from 4
        private const val CTRL_INDEX_SLOT = 2
        private const val CTRL_SLOTS_OFFSET = 4
        // Data mapping: consumer index at 0, producer index at 2, slots after a 64-byte header
        private const val DATA_WRITE_OFFSET = 2
        private const val SHMEM_HEADER_BYTES = 64
        private const val CTRL_SLOT_SIZE = 512
        private const val CTRL_SLOT_COUNT = 16
        private const val MAX_PAYLOAD = 1_220
        // Ack ring follows the command slots in the control mapping
        private const val ACK_READ_OFFSET = 8_196
        private const val ACK_WRITE_OFFSET = 8_198
        private const val ACK_HEADER_OFFSET = ACK_WRITE_OFFSET + 2
        private const val ACK_SLOT_SIZE = CTRL_SLOT_SIZE
        private const val ACK_SLOT_COUNT = 16
        private const val DATA_SLOT_COUNT = 64
        private const val SLOT_STRIDE = 2 + MAX_PAYLOAD
        private const val DATA_MAP_SIZE = 78_336
        /**
         * 8200 + 16 * 512 = 16392 bytes, covering the command ring, both ack indexes and all 16
         * ack slots.
         */
        private const val ACK_MAP_SIZE = ACK_HEADER_OFFSET + ACK_SLOT_COUNT * ACK_SLOT_SIZE
    }
}
