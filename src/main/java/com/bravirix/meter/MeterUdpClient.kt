package com.bravirix.meter

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.thread
import kotlin.math.floor
import kotlin.math.log10

object MeterUdpClient {

    /** The one client: a static field for the Java callers, also reachable as instance()/getInstance(). */
    @JvmField val instance: MeterUdpClient = this
    fun instance(): MeterUdpClient = this
    fun getInstance(): MeterUdpClient = this

    /**
     * Decoded results and state changes from the receive, transport and timer threads are handed
     * to this scheduler, so the snapshot fields, the server list and the spectrum bins below are
     * changed on the thread it wraps rather than on the thread that read the packet.
     */
    private val mainThreadPoster = MeterTaskScheduler(UiThread.get())

    /**
     * Exposes the same scheduler to Java callers, so they can queue work on the thread the client
     * uses for its own state changes.
     */
    @JvmStatic
    fun getUiPoster(): MeterTaskScheduler = mainThreadPoster

    /**
     * Backing state for isListening. applyConnectionState sets it true for LISTENING_UNICAST and
     * RECEIVING and false for the other states, and the teardown paths clear it directly.
     * checkConnectionTimeout returns early while it is false, so a connection can only time out
     * after a state change has set it.
     */
    private val listeningState: MutableState<Boolean> = mutableStateOf<Boolean>(false)
    @JvmStatic
    var isListening: Boolean
        get() = listeningState.value
        private set(value) { listeningState.value = value }

    /** While true, incoming meter packets are not processed. */
    var isProcessingPaused = false
        /**
         * Only meterReceiveLoop checks this flag; packets that the shared-memory transport
         * delivers reach handleMeterPacket directly and are still decoded while paused.
         */
        private set

    /**
     * Written from the meter receive thread, the shmem heartbeat callback and the poster. A
     * non-null value is what connectRemote's register retries take as proof that data arrived, and
     * checkConnectionTimeout measures the gap from it.
     */
    @Volatile
    private var lastPacketTimeValue: Long? = null

    /** Time of the last received packet or shmem heartbeat; null when not receiving. */
    val lastPacketTime: Long?
        get() = synchronized(this) { lastPacketTimeValue }

    private fun setLastPacketTime(value: Long?) {
        synchronized(this) { lastPacketTimeValue = value }
    }

    /**
     * checkConnectionTimeout treats a gap of 3000 ms or more since lastPacketTime as a lost
     * connection.
     */
    private const val CONNECT_TIMEOUT_MS = 3000L

    @JvmStatic
    fun getConnectTimeout() = CONNECT_TIMEOUT_MS

    /**
     * Set when 8-byte level frames arrive, cleared when 9- or 10-byte frames arrive.
     */
    private val historyEnabled: MutableState<Boolean> = mutableStateOf<Boolean>(false)
    /**
     * Read on the receive thread to decide whether to post historyStartTask or historyEndTask, but
     * only changed inside those posted tasks. Several posts can queue before the flag flips, which
     * is harmless because both tasks set fixed values.
     */
    var isHistoryEnabled: Boolean
        get() = historyEnabled.value
        private set(value) { historyEnabled.value = value }

    /** Channel source reported by 10-byte level frames. */
    private val detectedFormat: MutableState<DetectedFormat> = mutableStateOf<DetectedFormat>(DetectedFormat.UNKNOWN)
    /**
     * Changes only in setMeterLevels, when a 10-byte E1 or F1 frame carries a byte matching a
     * DetectedFormat code; otherwise the last detected value stays, starting at UNKNOWN.
     */
    val currentFormat: DetectedFormat get() = detectedFormat.value

    /**
     * Raw status byte of the latest 0xD5 full status frame, stored as received.
     */
    private val statusByte: MutableState<Byte> = mutableStateOf<Byte>(0.toByte())

    /**
     * The seven float readings below (peak left and right, RMS, loudness range, integrated,
     * short-term and momentary) are filled from 0xD5 full status frames in setFullFrame and reset
     * by resetLoudnessTask; -200 and 0 are the values written when a frame marks a group invalid.
     */
    private val peakLeft: MutableFloatState = mutableFloatStateOf(0.0f)
    var peakLeftValue: Float
        get() = peakLeft.floatValue
        private set(value) { peakLeft.floatValue = value }

    private val peakRight: MutableFloatState = mutableFloatStateOf(0.0f)
    var peakRightValue: Float
        get() = peakRight.floatValue
        private set(value) { peakRight.floatValue = value }

    private val rmsLevel: MutableFloatState = mutableFloatStateOf(0.0f)
    var rmsLevelValue: Float
        get() = rmsLevel.floatValue
        private set(value) { rmsLevel.floatValue = value }

    private val loudnessRange: MutableFloatState = mutableFloatStateOf(0.0f)
    var loudnessRangeValue: Float
        get() = loudnessRange.floatValue
        private set(value) { loudnessRange.floatValue = value }

    private val loudnessIntegrated: MutableFloatState = mutableFloatStateOf(0.0f)
    var loudnessIntegratedValue: Float
        get() = loudnessIntegrated.floatValue
        private set(value) { loudnessIntegrated.floatValue = value }

    private val loudnessShortTerm: MutableFloatState = mutableFloatStateOf(0.0f)
    var loudnessShortTermValue: Float
        get() = loudnessShortTerm.floatValue
        private set(value) { loudnessShortTerm.floatValue = value }

    private val loudnessMomentary: MutableFloatState = mutableFloatStateOf(0.0f)
    var loudnessMomentaryValue: Float
        get() = loudnessMomentary.floatValue
        private set(value) { loudnessMomentary.floatValue = value }

    /**
     * Gate reading from the latest 0xD5 frame; -1.0 means the frame carried no finite,
     * non-negative value.
     */
    private val loudnessGate: MutableState<Double> = mutableStateOf<Double>(-1.0)

    /**
     * Default 5 until a histo_target_ack arrives. setHistoTarget does not change it locally, so
     * the shown target follows the plugin's acknowledgement.
     */
    private val histoTargetIndex: MutableIntState = mutableIntStateOf(5)
    val histoTargetIndexValue: Int get() = histoTargetIndex.intValue

    /**
     * Default ±2 LU; like the target index it changes only when a histo_zone_ack arrives.
     */
    private val histoZone: MutableIntState = mutableIntStateOf(2)
    val histoZoneValue: Int get() = histoZone.intValue

    /**
     * Offsets parsed from the latest 0xD5 frame by SoundMeter.parseOffsets; the same object is
     * passed on to SoundMeter.addMeasurement.
     */
    private val hostOffsets: MutableState<HostOffsets> = mutableStateOf<HostOffsets>(HostOffsets.getDefault())

    /**
     * -120 is the value both Leq readings fall back to when a 0xD5 frame has none of its Leq
     * status bits set.
     */
    private val leqLevel: MutableFloatState = mutableFloatStateOf(-120.0f)
    var leqLevelValue: Float
        get() = leqLevel.floatValue
        private set(value) { leqLevel.floatValue = value }

    private val leqMaxLevel: MutableFloatState = mutableFloatStateOf(-120.0f)
    var leqMaxLevelValue: Float
        get() = leqMaxLevel.floatValue
        private set(value) { leqMaxLevel.floatValue = value }

    private val leqActive: MutableState<Boolean> = mutableStateOf<Boolean>(false)
    val isLeqActive: Boolean get() = leqActive.value

    /**
     * Set at once by setSpectrumChannel, then overwritten by the channel of each completed
     * spectrum frame and by spectrum_channel_ack.
     */
    private val spectrumChannelState: MutableIntState = mutableIntStateOf(0)

    /**
     * Starts as 1024 bins at -90. spectrumFrame replaces the whole content with each reassembled
     * frame, so after the first frame the size equals that frame's merged sample count.
     */
    private val spectrumBins: SnapshotStateList<Float> = mutableStateListOf(*FloatArray(1024) { -90.0f }.toTypedArray())
    val getSpectrumBins: SnapshotStateList<Float> get() = spectrumBins

    private val spectrumFrameCount: MutableIntState = mutableIntStateOf(0)

    // ── Spectrum multi-packet reassembly ──────────────────────────────────
    private val spectrumBinsMap = HashMap<Int, MutableList<Float>>()
    /**
     * Guards spectrumBinsMap, which the packet thread fills and setSpectrumChannel clears from the
     * poster.
     */
    private val spectrumLock = Any()

    /**
     * Remembered by setGoniometerEnabled so applyConnectionState can send gonio_enabled again
     * whenever the connection reaches LISTENING_UNICAST or RECEIVING.
     */
    private var gonioEnabled = false

    // ── History multi-packet reassembly ───────────────────────────────────
    private var historyBurst: LoudnessBurstAccum? = null
    /**
     * Guards historyBurst, the single burst being reassembled; a pending burst is dropped and
     * replaced when a newer burst id arrives.
     */
    private val historyLock = Any()
    /**
     * How long a pending history burst blocks fragments that carry an older burst id before it
     * counts as stale and can be replaced.
     */
    private const val CHUNK_TIMEOUT_MS = 5000L

    /**
     * Placeholder shown until the first 0xFA timecode packet is decoded.
     */
    private val timecodeState: MutableState<String> = mutableStateOf<String>("--:--:--:--")

    /** Last received timecode string, e.g. "01:23:45:12" */
    val getTimecode: String get() = timecodeState.value

    // ── UDP sockets / threads ─────────────────────────────────────────────
    private var meterSocket: DatagramSocket? = null
    /**
     * The meter and control receive loops run only while these fields still hold the socket they
     * were started with. stopListening nulls a field before closing its socket, so the blocked
     * receive throws, the loop sees the change and returns.
     */
    private var controlSocket: DatagramSocket? = null
    private var meterReceiverThread: Thread? = null
    private var controlReceiverThread: Thread? = null

    // ── Level frame decimation ────────────────────────────────────────────
    private var frameGateOpen: Boolean = true
    /**
     * Refresh-rate decimation state used only by handleMeterFrame: frameMask collects one bit per
     * channel pair, and when all four are set the gate is toggled (half rate) or opened once every
     * three cycles through decimationCounter (third rate).
     */
    private var decimationCounter = 0
    private var frameMask = 0

    /**
     * Sends the heartbeat byte to the plugin's control port every 3 s while connected over UDP.
     */
    private var heartbeatTimer: Timer? = null
    /**
     * Sent alone as a one-byte datagram to the plugin's control port (unicastPort + 1);
     * HISTORY_REQUEST_BYTE goes the same way from requestHistoryBurst.
     */
    private const val HEARTBEAT_BYTE = 0xBB.toByte()
    private const val HISTORY_REQUEST_BYTE = 0xBC.toByte()
    /**
     * One-shot timer armed after each connect; its task runs STALE_TIMEOUT_MS later.
     */
    private var stableDataTimer: Timer? = null
    private const val STALE_TIMEOUT_MS = 5000L

    @JvmStatic
    fun getStaleTimeout() = STALE_TIMEOUT_MS

    /**
     * Discovered servers, matched by their address ("ip:port"). The beacon, announcement and
     * expiry handlers change it through the poster.
     */
    private val serverList: SnapshotStateList<DiscoveredServer> = mutableStateListOf<DiscoveredServer>()
    val getServerList: SnapshotStateList<DiscoveredServer> get() = serverList

    private val connectedServer: MutableState<DiscoveredServer?> = mutableStateOf<DiscoveredServer?>(null)
    val currentServer: DiscoveredServer? get() = connectedServer.value

    /**
     * Opened by onDiscoveryWindowExpired when several servers are found and none can be chosen
     * automatically; closed on selecting a server and by every reset path.
     */
    private val serverPickerOpen: MutableState<Boolean> = mutableStateOf<Boolean>(false)
    var isServerPickerOpen: Boolean
        get() = serverPickerOpen.value
        set(value) { serverPickerOpen.value = value }

    /**
     * When false, discovery never picks a server by itself: neither the last-server match in
     * handleDiscoveredServer nor the choices in onDiscoveryWindowExpired run.
     */
    private val autoConnect: MutableState<Boolean> = mutableStateOf<Boolean>(true)

    private fun autoConnectEnabled(): Boolean = autoConnect.value

    fun setAutoConnectEnabled(enabled: Boolean) { autoConnect.value = enabled }

    /**
     * Set when the multicast port cannot be bound and cleared after a later successful join;
     * callers read it as isDiscoveryPortInUse.
     */
    private val multicastUnavailable: MutableState<Boolean> = mutableStateOf<Boolean>(false)
    var isMulticastUnavailable: Boolean
        get() = multicastUnavailable.value
        private set(value) { multicastUnavailable.value = value }

    // ── Timers ────────────────────────────────────────────────────────────
    private const val SERVER_EXPIRY_MS = 12000L
    /**
     * Repeats every 4 s while discovery runs; expireStaleServers, reachable as expireServers,
     * drops entries not seen for SERVER_EXPIRY_MS.
     */
    private var expiryTimer: Timer? = null
    private const val DISCOVERY_WINDOW_MS = 3000L
    private var discoveryTimer: Timer? = null
    /**
     * While false, network announcements are ignored and unforced beacon file reads return at
     * once. It is cleared on selecting a server, on disconnect_ack, on rejection and when
     * discovery stops.
     */
    private var discoveryActive: Boolean = false
    private var monitorTimer: Timer? = null
    @JvmStatic
    var reconnectAttempts: Int = 0
        private set
    private var localBeaconTimer: Timer? = null

    private var multicastSocket: MulticastSocket? = null
    /**
     * Volatile because the multicast thread polls it after every 500 ms receive timeout to decide
     * whether to keep running.
     */
    @Volatile private var multicastRunning: Boolean = false
    private var multicastThread: Thread? = null

    private var shmemTransport: ShmemTransport? = null
    @Volatile private var shmemConnected: Boolean = false

    /**
     * Written at once by setConnectionState on whatever thread calls it; meterReceiveLoop compares
     * against it so it posts a RECEIVING change once per transition instead of for every datagram.
     */
    private var connectionState: ConnectionState = ConnectionState.IDLE

    /**
     * Counts consecutive goniometer packets whose pair index differs from the current layout;
     * handleGoniometerPacket switches the layout when the streak is long enough.
     */
    private var layoutVoteCount = 0

    // ── The names the rest of the program calls the client by ────────────────

    fun getDetectedFormat(): DetectedFormat = currentFormat
    /**
     * Aliases for the names callers use; the server and spectrum lists returned are the live
     * snapshot lists held by this object.
     */
    fun getServerList(): SnapshotStateList<DiscoveredServer> = serverList
    fun getSpectrumBins(): SnapshotStateList<Float> = spectrumBins
    fun getTimecode(): String = timecodeState.value
    fun isConnectionDialogVisible(): Boolean = isServerPickerOpen
    fun setConnectionDialogVisible(visible: Boolean) { isServerPickerOpen = visible }
    fun isDiscoveryPortInUse(): Boolean = isMulticastUnavailable
    fun setSourceChannel(channel: Int) = setSpectrumChannel(channel)

    // Assigning one of these sends the matching control message.
    var spectrumChannel: Int
        get() = spectrumChannelState.intValue
        /**
         * The setter sends spectrum_channel through setSpectrumChannel; the getter reads the state
         * that the ack and the spectrum frames update.
         */
        @JvmName("assignSpectrumChannel") set(value) = setSpectrumChannel(value)
    var loudnessEnabled = false
        /**
         * Each of these three setters stores the value before sending the matching control
         * message; the plugin's ack later changes the related AppSettings flag, not this field.
         */
        @JvmName("assignLoudnessEnabled") set(value) { field = value; setLoudnessEnabled(value) }
    var dialAnchorEnabled = false
        @JvmName("assignDialAnchorEnabled") set(value) { field = value; setDialAnchorEnabled(value) }
    var timecodeEnabled = false
        @JvmName("assignTimecodeEnabled") set(value) { field = value; setTimecodeEnabled(value) }

    /** Gates [startRoomDiscovery]. */
    private var discoveryEnabled = true

    /**
     * When false, startRoomDiscovery returns immediately; startConnection and
     * checkConnectionTimeout still start the multicast listener regardless.
     */
    @JvmStatic
    fun setDiscoveryEnabled(enabled: Boolean) { discoveryEnabled = enabled }

    /** Level-frame cycles per shown cycle: 1, or 2/3 while half/third refresh drops frames. */
    fun sampleWindow(): Int = if (AppSettings.thirdRefreshRate) 3 else if (AppSettings.halfRefreshRate) 2 else 1
    fun config(): MeterUdpClient = this

    // Readings for the loudness header (MeterViewKt.HeaderView).
    fun getMomentary(): Double = loudnessMomentaryValue.toDouble()
    fun getIntegrated(): Double = loudnessIntegratedValue.toDouble()
    fun getLoudnessRange(): Double = loudnessRangeValue.toDouble()
    /**
     * Largest of the two peak readings from the latest 0xD5 frame; when the frame marked peaks
     * invalid both are -200, so this returns -200.
     */
    fun getTruePeak(): Double = maxOf(peakLeftValue, peakRightValue).toDouble()
    /** No decoded 0xD5 field carries the dialogue readings; NaN shows as "--". */
    fun getDialMomentary(): Double = Double.NaN
    fun getDialIntegrated(): Double = Double.NaN
    fun getDialPercent(): Double = Double.NaN
    /**
     * The Leq pair comes from the two Leq floats of the 0xD5 frame: the first is returned as
     * momentary, the second, stored as leqMaxLevel, as integrated.
     */
    fun getLeqMomentary(): Double = leqLevelValue.toDouble()
    fun getLeqIntegrated(): Double = leqMaxLevelValue.toDouble()
    fun getTargetIndex(): Int = histoTargetIndexValue
    fun getTargetTolerance(): Int = histoZoneValue

    /**
     * Pausing only stops meterReceiveLoop from decoding; packet timestamps keep updating, so
     * checkConnectionTimeout does not see a gap while processing is paused.
     */
    fun pauseProcessing() {
        isProcessingPaused = true
        MeterState.log("Data processing paused for preferences")
    }

    @JvmStatic
    fun resumeProcessing() {
        isProcessingPaused = false
        MeterState.log("Data processing resumed")
    }

    /**
     * Start the connection sequence: multicast discovery, local beacon poll,
     * meter + control listeners, expiry and monitor timers, and a shmem probe.
     */
    fun start() {
        // The connection sequence binds sockets and joins a multicast group, so it runs on its own
        // thread and start returns at once.
        thread(name = "MeterUDPClient.start") {
            startConnection()
        }
    }

    /**
     * Full teardown: unregister from plugin, close sockets, cancel all timers.
     */
    fun stop() {
        // Teardown also runs on a fresh thread because stopMulticastListener and stopListening
        // wait up to 600 ms and 300 ms for their receive threads.
        thread(name = "MeterUDPClient.stop") {
            disableListeningTask()
        }
    }

    /**
     * Hard reset: unregisters, closes all sockets and timers and clears the connection.
     */
    fun stopAllListeningAndReset() {
        // Unlike stop(), this runs on the caller's thread, and its final reset on the poster
        // leaves SoundMeter untouched.
        MeterState.log("MeterUDPClient.stopAllListeningAndReset() called")

        // A shared-memory session never registered over UDP, so unregister is only sent when the
        // current connection is not shmem.
        if (!shmemConnected) {
            currentServer?.let { unregisterClient(it.ip, it.announcePort) }
        }

        releaseShmem()

        discoveryActive = false
        cancelHeartbeat()
        cancelLocalBeacon()
        cancelStableDataTimer()
        cancelDiscoveryWindow()
        cancelExpiryTimer()
        setLastPacketTime(null)
        stopMulticastListener()
        stopListening()
        setConnectionState(ConnectionState.IDLE)
        mainThreadPoster.post { resetMeterTask() }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Timers
    // ─────────────────────────────────────────────────────────────────────────

    private fun startExpiryTimer() {
        // Any running expiry timer is cancelled first, so repeated starts leave exactly one; the
        // first run is 4 s after start.
        cancelExpiryTimer()
        expiryTimer = Timer("MeterUDPClient.expiry").also {
            it.scheduleAtFixedRate(ServerExpiryTask(), 4_000L, 4_000L)
        }
    }

    private fun cancelExpiryTimer() { expiryTimer?.cancel(); expiryTimer = null }

    private fun startLocalBeacon() {
        cancelLocalBeacon()
        // Immediate first scan, then repeat every 2 s.
        localBeaconTimer = Timer("MeterUDPClient.localBeacon").also {
            it.scheduleAtFixedRate(LocalBeaconTask(), 0L, 2_000L)
        }
    }

    private fun cancelLocalBeacon() { localBeaconTimer?.cancel(); localBeaconTimer = null }

    /** Called from the local beacon timer tick; always reads the beacon files. */
    fun runLocalBeacon() {
        // force = true bypasses discoveryActive, so local plugins keep being listed while
        // connected to another server; the log line appears when no fresh, valid beacon was found.
        val foundLocal = readBeaconFiles(force = true)
        if (foundLocal == 0) {
            MeterState.log("Local beacon: nothing fresh in ${AppDataDir.getAppDataDir().absolutePath}")
        }
    }

    private fun readBeaconFiles(force: Boolean = false): Int {
        // Unforced calls do nothing outside discovery. listFiles returns null when the directory
        // cannot be read, and the function then returns 0 without posting an expiry, so existing
        // local entries stay listed.
        if (!discoveryActive && !force) return 0
        val beaconFiles = AppDataDir.getAppDataDir().listFiles { f ->
            f.isFile && f.name.startsWith("udpmeter_beacon_") && f.name.endsWith(".json")
        } ?: return 0
        // Only beacons written within the last 10 s count as fresh.
        val cutoff = System.currentTimeMillis() - 10_000L
        // Addresses of beacons that passed every check; used for the return count and to decide
        // which local entries survive expireBeaconLocal.
        val fresh = HashSet<String>()

        for (pluginFile in beaconFiles) {
            val msg = try {
                // The age check sits inside the try, so an unreadable file or bad JSON only skips
                // that file. Example: a file modified 12 s ago is older than the 10 s cutoff and
                // is skipped, so its server leaves the list on this scan.
                if (pluginFile.lastModified() < cutoff) continue
                JSONObject(pluginFile.readText())
            } catch (_: Exception) {
                continue
            }
            // A valid beacon has type "announce", a string ip and a numeric port from 0 to 65535;
            // a port of 70000 or a missing port drops the file.
            if (msg.optString("type", "") != "announce" || msg.opt("ip") !is String) continue
            val port = (msg.opt("port") as? Number)?.toInt() ?: continue
            if (port !in 0..65535) continue
            val device = msg.optString("device", "Local Plugin")
            val shmem = msg.optBoolean("shmem", false)
            val key = "127.0.0.1:$port"
            fresh.add(key)
            // Each server goes to the poster with the force flag, so handleLocalBeacon repeats the
            // discovery gate there; two files naming one port both post and update the same entry.
            mainThreadPoster.post { handleLocalBeacon(force, device, shmem, port, key) }
        }

        // Drop local entries whose beacon is no longer fresh.
        mainThreadPoster.post { expireBeaconLocal(force, fresh) }

        // Counts distinct addresses; the posted updates may not have reached serverList yet when
        // this returns.
        return fresh.size
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Multicast discovery
    // ─────────────────────────────────────────────────────────────────────────

    private fun startMulticastListener(group: String, port: Int) {
        stopMulticastListener()   // cancel any previous multicast socket
        val socket = try {
            // Created unbound so reuseAddress can be set before bind, letting another listener
            // share the port; the 500 ms timeout lets the receive loop recheck multicastRunning.
            MulticastSocket(null as SocketAddress?).apply {
                reuseAddress = true; bind(InetSocketAddress(port)); soTimeout = 500
            }
        } catch (e: Exception) {
            // When the port cannot be bound, only the file beacons remain, so they are read once
            // here and the flag tells the UI that multicast discovery is unavailable.
            MeterState.log("⚠️ Multicast bind failed port $port: ${e.message}")
            mainThreadPoster.post { isMulticastUnavailable = true }
            readBeaconFiles()
            return
        }

        // An unresolvable group name becomes null and is handled like a non-multicast address
        // below.
        val mcastAddr = try { InetAddress.getByName(group) } catch (_: Exception) { null }

        if (mcastAddr != null && mcastAddr.isMulticastAddress) {
            // A null interface leaves the choice to the system. A failed join is only logged; the
            // socket is still bound to the port and the listener still runs.
            try { socket.joinGroup(InetSocketAddress(mcastAddr, port), null)
            } catch (e: Exception) { MeterState.log("⚠️ IP_ADD_MEMBERSHIP failed: ${e.message}") }
            multicastSocket = socket
            multicastRunning = true
            multicastThread = thread(isDaemon = true, name = "MulticastReceiver-$port") {
                multicastReceiveLoop(socket)
            }
            MeterState.log("✅ Joined multicast group $group:$port")
            mainThreadPoster.post {
                isMulticastUnavailable = false
                readBeaconFiles()
            }
            return
        }
        MeterState.log("⚠️ Invalid multicast address $group")
        // A bound socket for an invalid group is closed and no receive thread starts;
        // isMulticastUnavailable is left as it was.
        runCatching { socket.close() }
    }

    private fun stopMulticastListener() {
        MeterState.log("MeterUDPClient.stopListeningGp() called")
        // Returns early when neither a socket nor a running flag is left, so repeated calls are
        // cheap.
        if (multicastSocket == null && !multicastRunning) {
            MeterState.log("no multicast listener to cancel")
            return
        }
        // Clearing the flag before closing makes the receive loop exit when close interrupts its
        // receive; the join waits 600 ms, a little longer than the loop's 500 ms timeout.
        multicastRunning = false
        try { multicastSocket?.close() } catch (_: Exception) {}
        multicastSocket = null
        multicastThread?.join(600)
        multicastThread = null
        MeterState.log("Cancelled multicast listener")
        mainThreadPoster.post { isListening = false }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Discovery window
    // ─────────────────────────────────────────────────────────────────────────

    private fun startDiscoveryWindow() {
        // Restarting replaces any pending window. When it fires, expireDiscoveryWindow runs
        // onDiscoveryWindowExpired, which decides between auto-connect, the picker or another
        // window.
        discoveryTimer?.cancel()
        discoveryTimer = Timer("MeterUDPClient.discoveryWindow").also {
            // The expiry is handled on the UI poster, so the server list is only touched there.
            it.schedule(DiscoveryWindowTask(), DISCOVERY_WINDOW_MS)
        }
        MeterState.log("Discovery window started (${DISCOVERY_WINDOW_MS / 1000}s)…")
    }

    private fun cancelDiscoveryWindow() { discoveryTimer?.cancel(); discoveryTimer = null }

    /**
     * Start (or restart) room discovery.
     * 1. Read local beacon files immediately.
     * 2. Start the periodic local beacon poll.
     * 3. Start the multicast listener for remote servers.
     */
    fun startRoomDiscovery() {
        // Does nothing after setDiscoveryEnabled(false).
        if (!discoveryEnabled) return
        MeterState.log("🔍 Room discovery started from preferences")
        discoveryActive = true
        // Keep the connected server in the list.
        currentServer?.let { cur ->
            val i = serverList.indexOfFirst { it.address == cur.address }
            // Refreshing lastSeen, or re-adding the current server, keeps it listed in the picker
            // during discovery even when its own announcements are not arriving.
            if (i >= 0) serverList[i] = serverList[i].copy(lastSeen = System.currentTimeMillis())
            else serverList.add(cur.copy(lastSeen = System.currentTimeMillis()))
        }
        // The multicast socket is closed now and reopened 200 ms later from the poster, so the new
        // listener binds after the old one is gone and starts on the poster's thread.
        stopMulticastListener()
        readBeaconFiles()
        startLocalBeacon()
        val ip   = AppSettings.getInstance().multicastAddress
        val port = AppSettings.getInstance().multicastPort
        mainThreadPoster.postFunctionDelayed({ startMulticastListener(ip, port) }, 200L)
        startExpiryTimer()
    }

    /**
     * Stop all discovery activity.
     */
    fun stopRoomDiscovery() {
        MeterState.log("🔇 Room discovery stopped (prefs closed)")
        discoveryActive = false
        cancelDiscoveryWindow()
        cancelExpiryTimer()
        stopMulticastListener()
    }

    /**
     * Connect to [server]: via shared memory for a local plugin, via UDP otherwise.
     */
    fun selectServer(server: DiscoveredServer) {
        // Selecting the server already in use is a no-op, so a second tap or a repeated
        // auto-connect does not tear down a working connection.
        if (currentServer?.address == server.address) return

        val oldServer = currentServer
        // Discovery stops as soon as a server is chosen, and clearing lastPacketTime keeps
        // checkConnectionTimeout from judging the new connection by the old server's last packet.
        cancelDiscoveryWindow()
        cancelExpiryTimer()
        isServerPickerOpen = false
        setLastPacketTime(null)
        discoveryActive = false
        stopMulticastListener()
        MeterState.log("🔇 Multicast discovery stopped (server selected)")

        // The choice is stored before connecting, so onDiscoveryWindowExpired and the connect
        // callbacks see it at once, and unicastHost and the device name are saved for the next
        // start's auto-connect.
        setConnectedServer(server)
        AppSettings.getInstance().unicastHost = server.ip
        AppSettings.getInstance().lastConnectedServerId = server.device
        setConnectionState(ConnectionState.HANDSHAKE)

        // An existing entry's lastSeen is only refreshed when switching from another server; an
        // unknown server is appended so it appears in the list.
        val i = serverList.indexOfFirst { it.address == server.address }
        if (i >= 0) {
            if (oldServer != null) serverList[i] = serverList[i].copy(lastSeen = System.currentTimeMillis())
        } else serverList.add(server)

        // The previous remote server is told to stop sending; a previous local server needs no
        // unregister.
        oldServer?.takeIf { it.ip != "127.0.0.1" }?.let {
            unregisterClient(it.ip, it.announcePort)
        }

        if (server.ip == "127.0.0.1") {
            // Moving from a remote to a local server stops the UDP heartbeat; a local-to-local
            // switch has none running.
            oldServer?.takeIf { it.ip != "127.0.0.1" }?.let { cancelHeartbeat() }
            MeterState.log("🔗 connectViaShmem: port ${server.announcePort}")
            // Any older transport is released before the new one is built, and the port and name
            // are saved so the next startConnection can probe this port.
            releaseShmem()
            AppSettings.getInstance().lastLocalShmemPort = server.announcePort
            AppSettings.getInstance().lastConnectedServerId = server.device
            if (currentServer == null) setConnectedServer(server)
            val transport = ShmemTransport()
            // The transport feeds the same decoders as UDP: each binary packet type goes to
            // handleMeterPacket except spectrum, which goes straight to handleSpectrumPacket and
            // so skips the SPECTRO style check. Heartbeats only refresh lastPacketTime, which
            // keeps checkConnectionTimeout from firing.
            transport.setOnHeartbeat { setLastPacketTime(System.currentTimeMillis()) }
            transport.setOnMeterPacket { handleMeterPacket(it) }
            transport.setOnLoudnessPacket { handleMeterPacket(it) }
            transport.setOnHistoryPacket { handleMeterPacket(it) }
            transport.setOnSpectrumPacket { handleSpectrumPacket(it) }
            transport.setOnTimecodePacket { handleMeterPacket(it) }
            // Control messages arrive as strings and are re-encoded as UTF-8 because
            // handleControlMessage parses bytes.
            transport.setOnControlMessage { handleControlMessage(it.toByteArray(Charsets.UTF_8)) }

            val port = server.announcePort
            val name = server.displayName

            // connect may block, so it runs on a daemon thread; the result goes back through the
            // poster to shmemOpenComplete, which discards it if a server on another port has been
            // picked meanwhile.
            thread(isDaemon = true, name = "MeterUDPClient.shmemOpen-$port") {
                val success = transport.connect(port)
                mainThreadPoster.post { shmemOpenComplete(port, transport, success, name) }
            }
            return
        }

        // Leaving a local shared-memory session for a remote server: the transport is closed and
        // the saved shmem port set to 0 so the next start does not probe it.
        if (shmemTransport?.isConnected == true || shmemConnected) {
            MeterState.log("🔌 Disconnecting local shmem — switching to remote UDP")
            releaseShmem()
            AppSettings.getInstance().lastLocalShmemPort = 0
        }

        // The UDP registration runs 500 ms later via the poster; connectRemote aborts if another
        // server was selected in the meantime.
        mainThreadPoster.postFunctionDelayed({ connectRemote(server) }, 500L)
    }

    /** Detach all callbacks and close the shmem transport. */
    private fun releaseShmem() {
        // Once the transport is gone and shmemConnected is false, control messages and unregister
        // requests go out over UDP again.
        shmemTransport?.apply {
            setOnMeterPacket(null); setOnLoudnessPacket(null); setOnHistoryPacket(null)
            setOnSpectrumPacket(null); setOnTimecodePacket(null); setOnControlMessage(null)
            setOnHeartbeat(null)
            disconnect()
        }
        shmemTransport = null
        shmemConnected = false
    }

    /** Send unregister_client to a server via UDP. */
    fun unregisterClient(ip: String, port: Int) {
        // Local plugin on shared memory: there is no UDP registration to undo.
        if (ip == "127.0.0.1" && shmemConnected) return
        val msg = JSONObject().apply {
            put("type", "unregister_client" as Any)
            put("client_ip", (localIpAddress() ?: "0.0.0.0") as Any)
            put("client_port", AppSettings.getInstance().unicastPort)
        }
        sendMessage(ip, port, msg)
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Register / Heartbeat
    // ─────────────────────────────────────────────────────────────────────────

    internal fun registerClient(ip: String, port: Int) {
        // A local plugin is told to reply to loopback, a remote one to this machine's LAN IPv4
        // address, falling back to 0.0.0.0. The port is unicastPort, where the meter socket
        // listens.
        val bindip  = if (ip == "127.0.0.1") "127.0.0.1" else localIpAddress() ?: "0.0.0.0"
        val uiPort  = AppSettings.getInstance().unicastPort
        val payload = JSONObject().apply {
            put("type", "register_client" as Any)
            put("client_ip", bindip as Any)
            put("client_port", uiPort)
        }
        // The success callback runs on the sender thread once the datagram has left, so it posts
        // the log line; UDP gives no confirmation that the plugin accepted it.
        sendMessage(ip, port, payload) {
            mainThreadPoster.post {
                MeterState.log("Registered with $ip:$port (plugin replies to $bindip:$uiPort)")
            }
        }
    }

    /**
     * Each message uses a fresh socket, closed by use; failures such as an unknown host are logged
     * and onSuccess is not called.
     */
    private fun sendUdp(ip: String, port: Int, msg: JSONObject, onSuccess: (() -> Unit)?) {
        try {
            DatagramSocket().use { s ->
                val bytes = msg.toString().toByteArray(Charsets.UTF_8)
                s.send(DatagramPacket(bytes, bytes.size, InetAddress.getByName(ip), port))
                // Invoked on the sending thread, whereas sendByteUdp posts its callback to the
                // poster.
                onSuccess?.invoke()
            }
        } catch (e: Exception) { MeterState.log("⚠️ UDP send to $ip:$port failed: ${e.message}") }
    }

    /**
     * Errors are swallowed without a log line here, so a failed heartbeat shows up only as missing
     * data and, later, a timeout.
     */
    private fun sendByteUdp(b: Byte, ip: String, port: Int, onSuccess: (() -> Unit)?) {
        try {
            DatagramSocket().use { s ->
                s.send(DatagramPacket(byteArrayOf(b), 1, InetAddress.getByName(ip), port))
                if (onSuccess != null) mainThreadPoster.post(onSuccess)
            }
        } catch (_: Exception) {}
    }

    private fun sendByteCommand(ip: String, port: Int, command: Byte, onSuccess: (() -> Unit)?) {
        // Every send starts a new thread, so the blocking DNS lookup and send never run on the
        // caller's thread.
        thread(name = "udp-byte-$ip:$port") { sendByteUdp(command, ip, port, onSuccess) }
    }

    private fun sendMessage(ip: String, port: Int, msg: JSONObject, onSuccess: (() -> Unit)? = null) {
        thread(name = "udp-send-$ip:$port") { sendUdp(ip, port, msg, onSuccess) }
    }

    /**
     * Takes the first IPv4 address of the first interface, in enumeration order, that is up and
     * not loopback; returns null when there is none or enumeration throws.
     */
    private fun localIpAddress(): String? {
        return try {
            NetworkInterface.getNetworkInterfaces().iterator().asSequence()
                .filter { !it.isLoopback && it.isUp }
                .flatMap { it.inetAddresses.iterator().asSequence() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull()
                ?.hostAddress
        } catch (_: Exception) { null }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Control commands TX
    // ─────────────────────────────────────────────────────────────────────────

    fun setLoudnessEnabled(enabled: Boolean) {
        // Except setSpectrumChannel and setGoniometerEnabled, these setters only build a JSON
        // object with a type and a value, send it through sendControlMessage and log; local state
        // changes when the plugin's ack reaches handleControlMessage.
        val msg = JSONObject().apply { put("type", "loudness" as Any); put("enabled", enabled) }
        sendControlMessage(msg)
        MeterState.log("📤 Setting Loudness: $enabled")
    }

    fun setDialAnchorEnabled(enabled: Boolean) {
        val msg = JSONObject().apply { put("type", "dial_anchor" as Any); put("enabled", enabled) }
        sendControlMessage(msg)
        MeterState.log("📤 Setting Dial Anchor: $enabled")
    }

    fun setLoudnessGatingMode(gate: Int) {
        val msg = JSONObject().apply { put("type", "loudness_gating_mode" as Any); put("mode", gate) }
        sendControlMessage(msg)
        // Labels are for the log only; an index outside the list is logged as the number itself,
        // so mode 5 logs "5".
        val modes = listOf("G10", "G8", "Ungated")
        MeterState.log("📤 Setting Loudness Gating Mode: ${modes.getOrElse(gate) { gate.toString() }}")
    }

    fun setHistoTarget(index: Int) {
        // The index range is 0 to the preset count; the value one past the last preset means a
        // user target, and only then are lufs and label added. Example: with 6 presets, index 9 is
        // clamped to 6 and the message carries userTargetLUFS and userTargetLabel.
        val max = LoudnessPresets.getPresets().size
        val idx = index.coerceIn(0, max)
        val msg = JSONObject().apply {
            put("type", "histo_target" as Any); put("index", idx)
            if (idx == max) {
                put("lufs", AppSettings.getInstance().userTargetLUFS)
                put("label", AppSettings.getInstance().userTargetLabel as Any)
            }
        }
        sendControlMessage(msg)
        MeterState.log("📤 Setting histo target index: $idx")
    }

    fun setHistoZone(zone: Int) {
        // Clamped to 1..3 LU: a request of 0 sends 1 and 5 sends 3.
        val z = zone.coerceIn(1, 3)
        val msg = JSONObject().apply { put("type", "histo_zone" as Any); put("zone", z) }
        sendControlMessage(msg)
        MeterState.log("📤 Setting histo zone: ±$z LU")
    }

    fun setTimecodeEnabled(enabled: Boolean) {
        val msg = JSONObject().apply { put("type", "timecode" as Any); put("enabled", enabled) }
        sendControlMessage(msg)
        MeterState.log("📤 Setting Timecode: $enabled")
    }

    fun setLeqEnabled(enabled: Boolean) {
        val msg = JSONObject().apply { put("type", "leq" as Any); put("enabled", enabled) }
        sendControlMessage(msg)
        MeterState.log("📤 Setting Leq: $enabled")
    }

    fun setLeqMode(mode: Int) {
        val msg = JSONObject().apply { put("type", "leq_mode" as Any); put("mode", mode) }
        sendControlMessage(msg)
        val modes = listOf("A", "C", "M")
        MeterState.log("📤 Setting Leq mode: ${modes.getOrElse(mode) { mode.toString() }}")
    }

    fun setSpectrumEnabled(enabled: Boolean) {
        val msg = JSONObject().apply { put("type", "spectrum_enabled" as Any); put("enabled", enabled) }
        sendControlMessage(msg)
        MeterState.log("📤 Setting Spectrum Enabled: $enabled")
    }

    fun setSpectrumChannel(channel: Int) {
        val msg = JSONObject().apply { put("type", "spectrum_channel" as Any); put("channel", channel) }
        sendControlMessage(msg)
        // The local channel and the reassembly map are updated on the poster; clearing the map
        // drops any half-received frame of the old channel so its chunks are not merged with the
        // new channel's.
        mainThreadPoster.post {
            setSpectrumChannelState(channel)
            synchronized(spectrumLock) { spectrumBinsMap.clear() }
            MeterState.log("📊 Spectrum channel set to $channel")
        }
    }

    fun requestLoudnessReset() {
        sendControlMessage(JSONObject().apply { put("type", "loudness_reset" as Any) })
    }

    fun setGoniometerEnabled(enabled: Boolean) {
        gonioEnabled = enabled
        val msg = JSONObject().apply { put("type", "gonio_enabled" as Any); put("enabled", enabled) }
        sendControlMessage(msg)
        MeterState.log("📤 Setting Goniometer Enabled: $enabled")
    }

    fun setGoniometerPair(pair: Int) {
        MeterState.log("📤 Setting Goniometer pair: $pair")
        val msg = JSONObject().apply { put("type", "goniometer_pair" as Any); put("pair", pair) }
        sendControlMessage(msg)
    }

    fun setGoniometerScopeMode(scope: ScopeMode) {
        val msg = JSONObject().apply { put("type", "goniometer_scope_mode" as Any); put("scope", scope.key as Any) }
        sendControlMessage(msg)
    }

    /** Control send: via shmem when connected, and via UDP unless the local plugin is on shmem. */
    private fun sendControlMessage(msg: JSONObject) {
        // The target is the current server, or the saved unicastHost before any server is chosen.
        // A connected shared-memory transport always gets the message; UDP to unicastPort + 1 is
        // skipped only when on shmem with a loopback target, so a remote target gets it by UDP as
        // well.
        val ip = currentServer?.ip ?: AppSettings.getInstance().unicastHost
        shmemTransport?.takeIf { it.isConnected }?.send(msg)
        if (!shmemConnected || ip != "127.0.0.1") {
            sendMessage(ip, AppSettings.getInstance().unicastPort + 1, msg)  // the plugin's control port
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Control commands RX (UDP / shmem)
    // ─────────────────────────────────────────────────────────────────────────

    private fun handleControlMessage(data: ByteArray) {
        // Runs on the control receive thread or the shmem callback thread: it parses, checks the
        // required fields and posts the settings and snapshot changes to the poster. Malformed
        // JSON is logged and dropped.
        val msg: JSONObject
        try { msg = JSONObject(String(data, Charsets.UTF_8)) }
        catch (_: Exception) { MeterState.log("⚠️ Invalid control message format"); return }

        val msgType = msg.optString("type", "")
        MeterState.log("📨 Control message: $msgType")

        when (msgType) {
            "dialogue_anchor_ack" -> {
                // Acks without their value field are logged and ignored rather than read with a
                // default, so a truncated ack cannot switch a feature off.
                if (!msg.has("enabled")) { MeterState.log("Invalid Dial Anchor_ack - missing enabled field"); return }
                val enabled = msg.optBoolean("enabled", false)
                MeterState.log("✓ Plugin Dial Anchor metering: ${if (enabled) "ON" else "OFF"}")
                mainThreadPoster.post { setDialAnchorFromPlugin(enabled) }
            }
            "goniometer_pair_ack" -> { MeterState.log("🎯 goniometer_pair_ack") }
            "histo_zone_ack" -> {
                if (!msg.has("zone")) { MeterState.log("Invalid histo_zone_ack — missing zone"); return }
                val zone = msg.optInt("zone", 0)
                MeterState.log("✓ Plugin histo zone: ±$zone LU")
                mainThreadPoster.post { setHistoZoneFromPlugin(zone) }
            }
            "loudness_ack" -> {
                if (!msg.has("enabled")) { MeterState.log("Invalid loudness_ack - missing enabled field"); return }
                val enabled = msg.optBoolean("enabled", false)
                MeterState.log("✓ Plugin loudness metering: ${if (enabled) "ON" else "OFF"}")
                mainThreadPoster.post { setLoudnessFromPlugin(enabled) }
            }
            "leq_mode_ack" -> {
                if (!msg.has("mode")) { MeterState.log("Invalid leq_mode_ack — missing mode field"); return }
                val mode = msg.optInt("mode", 0)
                val modes = listOf("A", "C", "M")
                MeterState.log("✓ Plugin Leq mode: Leq(${modes.getOrElse(mode) { "Unknown($mode)" }})")
                mainThreadPoster.post { setLeqModeFromPlugin(mode) }
            }
            "spectrum_channel_ack" -> {
                if (!msg.has("channel")) { MeterState.log("Invalid spectrum_channel_ack - missing channel"); return }
                val ch = msg.optInt("channel", 0)
                MeterState.log("✅ Spectrum channel confirmed: $ch")
                mainThreadPoster.post { setSpectrumChannelFromPlugin(ch) }
            }
            "loudness_reset_ack" -> {
                MeterState.log("✓ Loudness reset acknowledged by plugin")
                mainThreadPoster.post { resetLoudnessTask() }
            }
            "histo_target_ack" -> {
                if (!msg.has("index")) { MeterState.log("Invalid histo_target_ack — missing index"); return }
                val index = msg.optInt("index", 0)
                // An index one past the last preset is a user target; its lufs and label are
                // posted before the index. A lufs that is not a number is read as NaN.
                if (index == LoudnessPresets.getPresets().size && msg.has("lufs")) {
                    val lufs  = msg.optDouble("lufs", Double.NaN)
                    val label = msg.optString("label", "")
                    MeterState.log("✓ Plugin custom target: \"$label\" @ ${lufs.toInt()} LUFS")
                    mainThreadPoster.post { setCustomTarget(lufs, label) }
                }
                MeterState.log("✓ Plugin histo target index: $index")
                mainThreadPoster.post { setHistoTargetFromPlugin(index) }
            }
            "goniometer_scope_mode_ack" -> { MeterState.log("🎛️ goniometer_scope_mode_ack") }
            "timecode_ack" -> {
                if (!msg.has("enabled")) { MeterState.log("Invalid timecode_ack - missing enabled field"); return }
                val enabled = msg.optBoolean("enabled", false)
                MeterState.log("✓ Plugin timecode transmit: ${if (enabled) "ON" else "OFF"}")
                mainThreadPoster.post { setTimecodeFromPlugin(enabled) }
            }
            "loudness_gating_mode_ack" -> {
                if (!msg.has("mode")) { MeterState.log("Invalid loudness_gating_mode_ack - missing mode field"); return }
                val mode = msg.optInt("mode", 0)
                val modes = listOf("G10", "G8", "Ungated")
                MeterState.log("✓ Plugin loudness gating mode: ${modes.getOrElse(mode) { "Unknown ($mode)" }}")
                mainThreadPoster.post { setGatingFromPlugin(mode) }
            }
            "disconnect_ack" -> {
                // The plugin ended the session: heartbeat, stability and monitor timers stop, the
                // monitor field is nulled so a later startMonitorTask creates a new one, the
                // attempt count is cleared and discovery is switched off.
                MeterState.log("🔌 Plugin sent disconnect_ack — stopping reconnection")
                cancelHeartbeat()
                cancelStableDataTimer()
                monitorTimer?.cancel(); monitorTimer = null
                setLastPacketTime(null)
                mainThreadPoster.post { disconnectTask() }
                reconnectAttempts = 0
                discoveryActive = false
                cancelDiscoveryWindow()
                cancelExpiryTimer()
                stopMulticastListener()
            }
            "leq_ack" -> {
                if (!msg.has("enabled")) { MeterState.log("Invalid leq_ack — missing enabled field"); return }
                val enabled = msg.optBoolean("enabled", false)
                MeterState.log("✓ Plugin Leq engine: ${if (enabled) "ON" else "OFF"}")
                mainThreadPoster.post { setLeqFromPlugin(enabled) }
            }
            "registration_rejected" -> {
                // Another client holds the plugin: heartbeat, stability timer and discovery window
                // stop and the attempt count is cleared, while the multicast listener and expiry
                // timer keep running.
                val reason = msg.optString("reason", "unknown")
                MeterState.log("⛔ Registration rejected by plugin (reason: $reason) — another client is connected")
                cancelHeartbeat()
                cancelStableDataTimer()
                cancelDiscoveryWindow()
                mainThreadPoster.post { registrationRejectedTask() }
                reconnectAttempts = 0
                discoveryActive = false
            }
            "spectrum_enabled_ack" -> {
                // Unlike the other acks, one without an enabled field is ignored without a log
                // line.
                if (msg.has("enabled")) {
                    val e = msg.optBoolean("enabled", false)
                    MeterState.log("✓ Plugin spectrum: ${if (e) "ON" else "OFF"}")
                    mainThreadPoster.post { setSpectrumFromPlugin(e) }
                }
            }
            "gonio_enabled_ack" -> { MeterState.log("✅ Goniometer enabled ack: ${msg.opt("enabled") ?: "?"}") }
            else -> MeterState.log("❌ Unknown control message type: $msgType")
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Meter data reception
    // ─────────────────────────────────────────────────────────────────────────

    private fun handleMeterPacket(data: ByteArray) {
        // Dispatch order matters: the type-byte checks for 0xE0, 0xCB, 0xC7 and 0xFA come before
        // the length-only level-frame checks, so an 8-byte spectrum or goniometer packet is not
        // read as a level frame. The packet counter only runs with debugConn on.
        if (AppSettings.getInstance().debugConn) MeterCounters.recordPacket()

        val len = data.size

        when {
            // ── Heartbeat: single 0xE0 byte ──────────────────────────────
            len == 1 && data[0] == 0xE0.toByte() -> {
                // The heartbeat carries no levels; it calls onHeartbeat on every meter unless
                // heartbeats are set to be ignored.
                if (!AppSettings.getInstance().isHeartbeatIgnored()) mainThreadPoster.post { notifyListeners() }
            }

            // ── Spectrum packet 0xCB ──────────────────────────────────────
            len >= 4 && data[0] == 0xCB.toByte() -> {
                // Spectrum packets reaching this branch are dropped unless the SPECTRO style is
                // active.
                if (AppSettings.getInstance().meterStyle == MeterStyle.SPECTRO) handleSpectrumPacket(data)
            }

            // ── Goniometer packet 0xC7 ────────────────────────────────────
            len >= 4 && data[0] == 0xC7.toByte() -> {
                handleGoniometerPacket(data)
            }

            // ── Timecode packet 0xFA ──────────────────────────────────────
            len == 4 && data[0] == 0xFA.toByte() -> {
                // Decoded only when timecode is shown or the HISTO style is active. The 24-bit
                // word holds hours in bits 19-23, minutes in 13-18, seconds in 7-12 and frames in
                // 0-6. Example: bytes 08 41 84 give 0x084184 = 541060, which formats as
                // 01:02:03:04.
                if (!AppSettings.getInstance().showTimecode && AppSettings.getInstance().meterStyle != MeterStyle.HISTO) return
                if (data.size != 4 || data[0] != 0xFA.toByte()) return
                // Unpack the big-endian 24-bit timecode word
                val value = (((data[1].toInt() and 0xFF) shl 16) or
                        ((data[2].toInt() and 0xFF) shl 8) or
                        (data[3].toInt() and 0xFF))
                val hours   = (value shr 19) and 0x1F
                val minutes = (value shr 13) and 0x3F
                val seconds = (value shr 7)  and 0x3F
                val frames  =  value         and 0x7F
                val text = String.format("%02d:%02d:%02d:%02d", hours, minutes, seconds, frames)
                mainThreadPoster.post { setTimecodeText(text) }
            }

            // ── Single 8-byte level frame ─────────────────────────────────
            len == 8 -> {
                // A lone 8-byte frame switches to history mode the first time it is seen; the flag
                // is read here while the change lands later on the poster.
                if (!isHistoryEnabled) mainThreadPoster.post { historyStartTask() }
                handleMeterFrame(data, 0, 8)
            }

            // ── 9/10-byte level frame ─────────────────────────────────────
            len == 9 || len == 10 -> {
                // 9- and 10-byte frames end history mode. 9-byte frames are then dropped in the
                // HISTO and SPECTRO styles.
                if (isHistoryEnabled) mainThreadPoster.post { historyEndTask() }
                if (len == 9) if (AppSettings.getInstance().meterStyle == MeterStyle.HISTO ||
                    AppSettings.getInstance().meterStyle == MeterStyle.SPECTRO) return
                // 10-byte frames still pass: the spectrum waits for the channel-source code they carry.
                if (len >= 9) {
                    // Each raw value is a high byte shifted left by 4 plus two extra bits from
                    // byte 5 or 6, a multiple of 4 from 0 to 4092. Byte 5: bit 7 adds 8 and bit 6
                    // adds 4 to peak left, bits 5 and 4 are skipped, bit 3 adds 8 and bit 2 adds 4
                    // to peak right; byte 6 does the same for the RMS pair. Example: byte 1 = 0x64
                    // and byte 5 = 0xC0 give 1600 + 12 = 1612.
                    var peakLeftRaw  = (data[1].toInt() and 0xFF) shl 4
                    var peakRightRaw = (data[2].toInt() and 0xFF) shl 4
                    var rmsLeftRaw   = (data[3].toInt() and 0xFF) shl 4
                    var rmsRightRaw  = (data[4].toInt() and 0xFF) shl 4
                    // Bytes 5 and 6 carry the low bits of the four 12-bit values
                    var lowBitsA = data[5].toInt() and 0xFF
                    if (lowBitsA > 127) { peakLeftRaw += 8; lowBitsA -= 128 }
                    if (lowBitsA > 63)  { peakLeftRaw += 4; lowBitsA -= 64 }
                    if (lowBitsA > 31)  { lowBitsA -= 32 }
                    if (lowBitsA > 15)  { lowBitsA -= 16 }
                    if (lowBitsA > 7)   { peakRightRaw += 8; lowBitsA -= 8 }
                    if (lowBitsA > 3)   { peakRightRaw += 4 }
                    var lowBitsB = data[6].toInt() and 0xFF
                    if (lowBitsB > 127) { rmsLeftRaw += 8; lowBitsB -= 128 }
                    if (lowBitsB > 63)  { rmsLeftRaw += 4; lowBitsB -= 64 }
                    if (lowBitsB > 31)  { lowBitsB -= 32 }
                    if (lowBitsB > 15)  { lowBitsB -= 16 }
                    if (lowBitsB > 7)   { rmsRightRaw += 8; lowBitsB -= 8 }
                    if (lowBitsB > 3)   { rmsRightRaw += 4 }
                    val flagsLeft  = data[7].toInt() and 0xFF
                    val flagsRight = if (len >= 9) data[8].toInt() and 0xFF else 0
                    // Peaks use floor(20·log10(raw/3200)·10)/10 + 20, rounded down to 0.1 dB; RMS
                    // uses the same without the +20 and falls back to -80 instead of -60. Example:
                    // raw 1600 gives 20·log10(0.5) = -6.02, floored to -6.1, so peak 13.9 and RMS
                    // -6.1; raw 3200 gives peak 20.0 and RMS 0.0.
                    val peakL     = if (peakLeftRaw  > 0) floor(20.0 * log10(peakLeftRaw  / 3200.0) * 10.0) / 10.0 + 20.0 else -60.0
                    val peakR     = if (peakRightRaw > 0) floor(20.0 * log10(peakRightRaw / 3200.0) * 10.0) / 10.0 + 20.0 else -60.0
                    val rmsLeft   = if (rmsLeftRaw   > 0) floor(20.0 * log10(rmsLeftRaw   / 3200.0) * 10.0) / 10.0 else -80.0
                    val rmsRight  = if (rmsRightRaw  > 0) floor(20.0 * log10(rmsRightRaw  / 3200.0) * 10.0) / 10.0 else -80.0
                    // The command byte chooses the first of two adjacent meters: E1-E6 map to 0,
                    // 2, 4, 6, 10 and 14, F1-F8 to the even indices 0-14; any other byte drops the
                    // packet without a log line.
                    val index = when (data[0]) {
                        0xE1.toByte() -> 0
                        0xE2.toByte() -> 2
                        0xE3.toByte() -> 4
                        0xE4.toByte() -> 6
                        0xE5.toByte() -> 10
                        0xE6.toByte() -> 14
                        0xF1.toByte() -> 0
                        0xF2.toByte() -> 2
                        0xF3.toByte() -> 4
                        0xF4.toByte() -> 6
                        0xF5.toByte() -> 8
                        0xF6.toByte() -> 10
                        0xF7.toByte() -> 12
                        0xF8.toByte() -> 14
                        else -> return
                    }
                    // Only a 10-byte frame from the first pair (E1 or F1) carries a format code in
                    // byte 9; setMeterLevels maps it to a DetectedFormat.
                    val targetIndex: Int? = if ((data[0] == 0xE1.toByte() || data[0] == 0xF1.toByte()) && len == 10)
                        data[9].toInt() and 0xFF else null
                    mainThreadPoster.post {
                        setMeterLevels(index, targetIndex, peakL, peakR, rmsLeft, rmsRight, flagsLeft, flagsRight)
                    }
                }
            }

            // ── History packet 0xD6 ───────────────────────────────────────
            len >= 10 && data[0] == 0xD6.toByte() -> {
                if (AppSettings.getInstance().meterStyle == MeterStyle.HISTO) handleHistoryPacket(data)
            }

            // ── Full status frame 0xD5 ────────────────────────────────────
            len == 46 && data[0] == 0xD5.toByte() -> {
                // Status byte 45: bit 0 marks the peak group valid, bit 1 the loudness group, and
                // any of bits 2-4 the Leq pair. Byte 17 carries gate-valid (bit 0) and
                // loudness-enabled (bit 1). Floats are little-endian at offsets 1, 5, 9, 13 and
                // every 4 bytes from 21 to 41.
                if (data.size != 46 || data[0] != 0xD5.toByte()) return
                val statusRaw = data[45]
                val status = statusRaw.toInt() and 0xFF
                val peakValid = (status and 0x01) != 0
                val loudnessValid = (status and 0x02) != 0
                val leqValid = (status and 0x1C) != 0

                val peakL = data.readFloatLE(1)
                val peakR = data.readFloatLE(5)
                val rms = data.readFloatLE(9)
                val lufsMomentary = data.readFloatLE(13)

                val loudnessStatus = data[17].toInt() and 0xFF
                val gateValid = (loudnessStatus and 0x01) != 0
                val loudnessEnabled = (loudnessStatus and 0x02) != 0

                // SoundMeter.parseOffsets reads its own part of the frame; the result is stored
                // and passed on with each history measurement.
                val offsets = SoundMeter.parseOffsets(data)

                val lufsShort = data.readFloatLE(21)
                val lufsIntegrated = data.readFloatLE(25)
                val lufsRange = data.readFloatLE(29)
                val leqA = data.readFloatLE(33)
                val leqB = data.readFloatLE(37)
                val gateValue = data.readFloatLE(41)

                // The status is passed twice: as the raw byte for statusByte and as the unsigned
                // int from which setFullFrame reads the mute and gated bits.
                mainThreadPoster.post {
                    setFullFrame(statusRaw, offsets, peakValid, peakL, peakR, rms, lufsMomentary,
                        loudnessValid, lufsIntegrated, lufsShort, lufsRange, leqValid, leqA, leqB, gateValue,
                        status, gateValid, loudnessEnabled)
                }
            }

            // ── Several 8-byte level frames in one datagram ───────────────
            len % 8 == 0 && len >= 8 -> {
                // Datagrams holding several 8-byte frames back to back are split, and each frame
                // goes through decimation separately; 32 bytes give frames at offsets 0, 8, 16 and
                // 24. Lengths that match no branch end in the malformed-packet log.
                var off = 0
                while (off + 8 <= len) {
                    handleMeterFrame(data, off, 8)
                    off += 8
                }
            }

            else -> MeterState.log("⚠️ Ignoring malformed meter packet ($len bytes)")
        }
    }

    /** Read a little-endian float from [offset] in this ByteArray. */
    private fun ByteArray.readFloatLE(offset: Int): Float {
        // Assembles the four bytes least significant first and reinterprets the bits as an IEEE
        // 754 float; bytes 00 00 80 3F give 1.0f.
        val bits = (this[offset].toInt()     and 0xFF) or
                ((this[offset+1].toInt() and 0xFF) shl 8) or
                ((this[offset+2].toInt() and 0xFF) shl 16) or
                ((this[offset+3].toInt() and 0xFF) shl 24)
        return Float.fromBits(bits)
    }

    /** Read a little-endian uint16 from the bytes at [low] and [high]. */
    private fun ByteArray.readU16(low: Int, high: Int): Int =
        (this[low].toInt() and 0xFF) or ((this[high].toInt() and 0xFF) shl 8)

    /**
     * Unsigned byte at offset + index, so decodeMeterFrame can address fields relative to each
     * frame inside a multi-frame datagram.
     */
    private fun ByteArray.byteAt(offset: Int, index: Int): Int = this[offset + index].toInt() and 0xFF

    // ─────────────────────────────────────────────────────────────────────────
    // Chunk reassembly — one burst at a time, flushed when complete
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Handle an incoming history packet.
     *
     * Fragments of one burst are collected until all have arrived, then the
     * samples are sorted and handed to the histogram.
     *
     * Format: [0xD6][burst_id:2][fragment:2][total:2][count:2] + count × 12-byte samples
     * Each sample = 3 × float32 LE.
     */
    private fun handleHistoryPacket(data: ByteArray) {
        // Header fields are little-endian uint16 at bytes 1-2, 3-4, 5-6 and 7-8. A packet with
        // zero total, a fragment index at or past total, or fewer bytes than its sample count
        // needs is dropped; a count of 20 needs 10 + 240 = 250 bytes.
        if (data.size < 10 || data[0] != 0xD6.toByte()) return
        val burstId = data.readU16(1, 2)
        val fragment = data.readU16(3, 4)
        val total = data.readU16(5, 6)
        val sampleCount = data.readU16(7, 8)

        if (total <= 0 || fragment >= total) return
        if (data.size < 10 + sampleCount * 12) return

        // Samples are decoded before taking the lock, so the lock is held only for the burst
        // update.
        val samples = ArrayList<Triple<Double, Double, Double>>(sampleCount)
        for (i in 0 until sampleCount) {
            val off = 10 + i * 12
            val first = data.readFloatLE(off)
            val second = data.readFloatLE(off + 4)
            val third = data.readFloatLE(off + 8)
            samples.add(Triple(first.toDouble(), second.toDouble(), third.toDouble()))
        }

        val now = System.currentTimeMillis()
        var flushKey: Pair<Int, List<Triple<Double, Double, Double>>>? = null
        synchronized(historyLock) {
            val existing = historyBurst
            // A fragment of the pending burst is stored under its index; a repeated fragment
            // replaces the earlier copy and does not count twice.
            if (existing != null && existing.loudnessBurstId == burstId) {
                existing.loudnessFragments[fragment] = samples
            } else {
                if (existing != null) {
                    // Burst ids wrap at 65536, so newer means a forward distance below 0x8000.
                    // Example: pending 65535 and new 2 give (2 - 65535) and 0xFFFF = 3, which is
                    // newer; pending 5 and new 3 give 65534, older, ignored until the pending
                    // burst is over 5 s old. A newer id discards the pending fragments.
                    val diff = (burstId - existing.loudnessBurstId) and 0xFFFF
                    val isNewer = diff < 0x8000 && burstId != existing.loudnessBurstId
                    // An older burst id is ignored until the pending burst has gone stale.
                    if (!isNewer && now - existing.loudnessBurstTime <= CHUNK_TIMEOUT_MS) return
                }
                historyBurst = LoudnessBurstAccum(
                    loudnessBurstId = burstId,
                    loudnessTotalFragments = total,
                    loudnessFragments = mutableMapOf(fragment to samples),
                    loudnessBurstTime = now,
                )
            }

            val chunk = historyBurst
            // Complete once the number of distinct fragments equals the total; the fragments are
            // joined in index order and the burst is cleared under the lock, and the flush itself
            // runs after the lock is released.
            if (chunk != null && chunk.loudnessFragments.size == chunk.loudnessTotalFragments) {
                val flat = ArrayList<Triple<Double, Double, Double>>()
                for (i in 0 until chunk.loudnessTotalFragments) {
                    val frag = chunk.loudnessFragments[i]
                    if (frag != null) flat.addAll(frag)
                }
                flushKey = chunk.loudnessBurstId to flat
                historyBurst = null
            }
        }

        val complete = flushKey
        if (complete != null) {
            val (burstIndex, allSamples) = complete
            // The joined samples are sorted by their first component before
            // SoundMeter.replaceSamples receives them on the poster.
            val sorted = allSamples.sortedBy { it.first }
            mainThreadPoster.post { burstHistory(sorted, burstIndex) }
        }
    }

    /**
     * Header: [0xCB][chunk index][channel][total chunks]; the rest is big-endian signed 16-bit
     * bins in hundredths. Example: FF 9C is -100, so -1.00; 0F A0 is 4000, so 40.00. A trailing
     * odd byte is ignored.
     */
    private fun handleSpectrumPacket(data: ByteArray) {
        if (data.size < 4) return
        val commandByte = data[0]
        val chunkIndex = data[1].toInt() and 0xFF
        val channel = data[2].toInt() and 0xFF
        val totalChunks = data[3].toInt() and 0xFF
        if (commandByte != 0xCB.toByte()) return

        val samples = ArrayList<Float>()
        var i = 4
        while (i + 1 < data.size) {
            samples.add(((data[i].toInt() shl 8) or (data[i + 1].toInt() and 0xFF)) / 100.0f)
            i += 2
        }

        var completed: ArrayList<Float>? = null
        // A frame completes when the map holds as many chunk indices as the latest packet's total;
        // chunks are joined in index order, absent indices are skipped and the map is emptied for
        // the next frame. A repeated chunk index overwrites and does not count twice.
        synchronized(spectrumLock) {
            spectrumBinsMap[chunkIndex] = samples
            if (spectrumBinsMap.size == totalChunks) {
                val merged = ArrayList<Float>()
                for (g in 0 until totalChunks) {
                    spectrumBinsMap[g]?.let { merged.addAll(it) }
                }
                spectrumBinsMap.clear()
                completed = merged
            }
        }

        completed?.let {
            // The channel passed on is the one in the packet that completed the frame.
            mainThreadPoster.post { spectrumFrame(it, channel) }
        }
    }

    private fun handleGoniometerPacket(data: ByteArray) {
        // Layout: [0xC7][pair][sample_count][correlation:int8] + sample_count × (x:int16 LE, y:int16 LE)
        val len = data.size
        if (len < 4 || data[0] != 0xC7.toByte()) return

        val pairIndex = data[1].toInt() and 0xFF
        val sampleCount = data[2].toInt() and 0xFF
        val rawCorrelation = data[3].toInt() and 0xFF
        // Correlation is a signed byte scaled to -1..1: 0x81 is -127 and gives -1.0, -128 is
        // clamped to -127 and also gives -1.0, and 0x40 gives 64/127 ≈ 0.504.
        val signedCorrelation = if (rawCorrelation >= 128) rawCorrelation - 256 else rawCorrelation
        val correlation = signedCorrelation.coerceIn(-127, 127) / 127.0

        // Switch the channel layout only after several consecutive packets report a different pair.
        val currentFirst = AppSettings.getInstance().meterMode.pairs.firstOrNull()
        // The layout follows the packets only after a streak: a mismatching pair index raises the
        // count up to 3, and the fourth consecutive mismatch switches to the first ChannelLayout
        // whose first pair starts at that index, if one exists and differs from the current one.
        // One matching packet resets the streak.
        if (pairIndex != (currentFirst?.first ?: 0)) {
            if (layoutVoteCount >= 3) {
                layoutVoteCount = 0
                val resolved = ChannelLayout.entries.firstOrNull { it.pairs.firstOrNull()?.first == pairIndex }
                if (resolved != null && resolved != AppSettings.getInstance().meterMode) {
                    mainThreadPoster.post { setChannelLayoutFromPacket(resolved) }
                }
            } else {
                layoutVoteCount++
            }
        } else {
            layoutVoteCount = 0
        }

        val points = ArrayList<GonioSample>(sampleCount)
        var i = 4
        var count = 0
        // Reads at most sample_count points and stops early if the packet is shorter. Each axis is
        // a little-endian int16 divided by 32767: FF FF is -1, about -0.00003, and FF 7F is 32767,
        // exactly 1.0.
        while (count < sampleCount && i + 4 <= len) {
            val rawX = (data[i].toInt() and 0xFF) or ((data[i + 1].toInt() and 0xFF) shl 8)
            val rawY = (data[i + 2].toInt() and 0xFF) or ((data[i + 3].toInt() and 0xFF) shl 8)
            // signed16 → float with 1/32767 normalization
            val x = (if (rawX >= 0x8000) rawX - 0x10000 else rawX) / 32767.0
            val y = (if (rawY >= 0x8000) rawY - 0x10000 else rawY) / 32767.0
            points.add(GonioSample(x.toFloat(), y.toFloat()))
            i += 4
            count++
        }

        mainThreadPoster.post { AudioSampleBuffer.instance.pushFrame(pairIndex, points, correlation) }
    }

    /** Optionally drops level frames, then decodes one 8-byte frame. */
    private fun handleMeterFrame(data: ByteArray, offset: Int, length: Int) {
        // Decimation only runs with half or third refresh on; otherwise every frame is decoded. In
        // this branch, frames with an unknown command byte are dropped without the log that
        // decodeMeterFrame would write.
        if (AppSettings.getInstance().halfRefreshRate || AppSettings.getInstance().thirdRefreshRate) {
            val index = when (data[offset]) {
                0xA1.toByte(), 0xB1.toByte() -> 0
                0xA2.toByte(), 0xB2.toByte() -> 2
                0xA3.toByte(), 0xB3.toByte() -> 4
                0xA4.toByte(), 0xB4.toByte() -> 6
                else -> return
            }
            // After a full cycle of all four channel pairs, update the gate that lets frames through.
            frameMask = frameMask or (1 shl (index / 2))
            // Once all four pairs have been seen (mask 15), half rate flips the gate, passing and
            // dropping whole cycles in turn, and third rate opens it once every three cycles; the
            // frame that completes the set is already judged by the new gate value.
            if (frameMask == 15) {
                if (AppSettings.getInstance().thirdRefreshRate) {
                    decimationCounter = (decimationCounter + 1) % 3
                    frameGateOpen = decimationCounter == 0
                } else {
                    frameGateOpen = !frameGateOpen
                }
                frameMask = 0
            }
            if (!frameGateOpen) return
        }
        decodeMeterFrame(data, offset, 8)
    }

    private fun decodeMeterFrame(data: ByteArray, offset: Int, length: Int) {
        // Same bit layout as the 9/10-byte frames, read relative to offset. RMS is toDb minus 20,
        // which gives the same values as that path, including -80 for a zero reading (-60 - 20).
        if (length < 8) return
        var peakLeftRaw  = data.byteAt(offset, 1) shl 4
        var peakRightRaw = data.byteAt(offset, 2) shl 4
        var rmsLeftRaw   = data.byteAt(offset, 3) shl 4
        var rmsRightRaw  = data.byteAt(offset, 4) shl 4
        var lowBitsA = data.byteAt(offset, 5)
        if (lowBitsA > 127) { peakLeftRaw += 8; lowBitsA -= 128 }
        if (lowBitsA > 63)  { peakLeftRaw += 4; lowBitsA -= 64 }
        if (lowBitsA > 31)  { lowBitsA -= 32 }
        if (lowBitsA > 15)  { lowBitsA -= 16 }
        if (lowBitsA > 7)   { peakRightRaw += 8; lowBitsA -= 8 }
        if (lowBitsA > 3)   { peakRightRaw += 4 }
        var lowBitsB = data.byteAt(offset, 6)
        if (lowBitsB > 127) { rmsLeftRaw += 8; lowBitsB -= 128 }
        if (lowBitsB > 63)  { rmsLeftRaw += 4; lowBitsB -= 64 }
        if (lowBitsB > 31)  { lowBitsB -= 32 }
        if (lowBitsB > 15)  { lowBitsB -= 16 }
        if (lowBitsB > 7)   { rmsRightRaw += 8; lowBitsB -= 8 }
        if (lowBitsB > 3)   { rmsRightRaw += 4 }
        val flags = data.byteAt(offset, 7)
        val peakL = toDb(peakLeftRaw.toDouble())
        val peakR = toDb(peakRightRaw.toDouble())
        val rmsL = toDb(rmsLeftRaw.toDouble()) - 20.0
        val rmsR = toDb(rmsRightRaw.toDouble()) - 20.0
        // A1-A4 and B1-B4 both select the meter pairs starting at 0, 2, 4 and 6.
        val index = when (data[offset]) {
            0xA1.toByte(), 0xB1.toByte() -> 0
            0xA2.toByte(), 0xB2.toByte() -> 2
            0xA3.toByte(), 0xB3.toByte() -> 4
            0xA4.toByte(), 0xB4.toByte() -> 6
            else -> {
                MeterState.log("⚠️ Unknown command byte: 0x${"%02X".format(data[offset])}")
                return
            }
        }
        mainThreadPoster.post { setMeterFrame(index, peakL, peakR, rmsL, rmsR, flags) }
    }

    private fun toDb(raw: Double): Double {
        // Zero or negative raw values give -60; otherwise the result is rounded down to 0.1 dB and
        // shifted by 20, so raw 3200 gives 20.0 and raw 4 gives about -38.1.
        if (raw <= 0.0) return -60.0
        return floor(20.0 * log10(raw / 3200.0) * 10.0) / 10.0 + 20.0
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Heartbeat / history request
    // ─────────────────────────────────────────────────────────────────────────

    private fun cancelHeartbeat() { heartbeatTimer?.cancel(); heartbeatTimer = null }

    /**
     * Ask the plugin for a fresh loudness history burst:
     * via shmem when connected there, otherwise by sending 0xBC over UDP.
     */
    fun requestHistoryBurst() {
        // A connected transport takes precedence; the UDP fallback needs a current server and
        // sends the one-byte request to unicastPort + 1, the plugin's control port, posting the
        // log line once sent.
        shmemTransport?.takeIf { it.isConnected }?.let {
            it.requestHistory()
            MeterState.log("📊 History burst requested via shmem")
            return
        }
        val cur = currentServer ?: run {
            MeterState.log("📊 History refresh ignored — not connected")
            return
        }
        sendByteCommand(cur.ip, AppSettings.getInstance().unicastPort + 1, HISTORY_REQUEST_BYTE) {
            MeterState.log("📊 Sent 0xBC — loudness history refresh requested")
        }
    }

    private fun startStableDataTimer() {
        // Replaces any earlier timer; the check runs once, STALE_TIMEOUT_MS after connecting.
        stableDataTimer?.cancel()
        stableDataTimer = Timer("MeterUDPClient.stableData").also {
            // Resets reconnectAttempts only if data is still arriving when it fires.
            it.schedule(StabilityCheckTask(), STALE_TIMEOUT_MS)
        }
    }

    private fun cancelStableDataTimer() { stableDataTimer?.cancel(); stableDataTimer = null }

    // ─────────────────────────────────────────────────────────────────────────
    // Connection state
    // ─────────────────────────────────────────────────────────────────────────

    private fun setConnectionState(newState: ConnectionState) {
        // The field changes immediately so the receive threads see it; the status and isListening
        // updates happen later on the poster.
        connectionState = newState
        mainThreadPoster.post { applyConnectionState(newState) }
    }

    private fun applyConnectionState(newState: ConnectionState) {
        MeterState.log("MeterUDPClient.state -> $newState")
        when (newState) {
            ConnectionState.IDLE -> {
                isListening = false
                MeterState.setStatus(Disconnected.INSTANCE)
            }
            ConnectionState.LISTENING_MULTICAST, ConnectionState.HANDSHAKE -> {
                isListening = false
                MeterState.setStatus(Connecting.INSTANCE)
            }
            ConnectionState.LISTENING_UNICAST, ConnectionState.RECEIVING -> {
                isListening = true
                MeterState.setStatus(Connected.INSTANCE)
                // Re-sending gonio_enabled on each connected state restores the goniometer stream
                // after a reconnect.
                if (gonioEnabled) setGoniometerEnabled(true)
            }
            ConnectionState.ERROR -> {
                isListening = false
                MeterState.setStatus(ErrorResult("Network error"))
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Initial startup
    // ─────────────────────────────────────────────────────────────────────────

    private fun startConnection() {
        // Start order: discovery flag, multicast listener, beacon poll, both unicast sockets,
        // expiry timer, then the monitor on the poster.
        discoveryActive = true
        setConnectionState(ConnectionState.LISTENING_MULTICAST)
        val ip = AppSettings.getInstance().multicastAddress
        startMulticastListener(ip, AppSettings.getInstance().multicastPort)
        startLocalBeacon()
        val rx = AppSettings.getInstance().unicastPort       // meter data port
        // Ports around unicastPort: the meter socket listens on it, the control socket on +2, and
        // outgoing control messages and heartbeats go to +1.
        val tx = AppSettings.getInstance().unicastPort + 2   // control receive port
        startListening(rx, tx)
        startExpiryTimer()
        mainThreadPoster.post { startMonitorTask() }

        // Probe the saved local shmem port on a background thread.
        val shmemPort = AppSettings.getInstance().lastLocalShmemPort
        // A saved shared-memory port is probed without waiting for a beacon; 0 means none is
        // saved.
        if (shmemPort > 0) {
            val name = AppSettings.getInstance().lastConnectedServerId
            val localServer = DiscoveredServer(
                "127.0.0.1", shmemPort, name.ifEmpty { "Local Plugin" }, shmemAvailable = true,
            )
            thread(name = "MeterUDPClient.shmemProbe") { probeShmem(shmemPort, localServer) }
        }
    }

    private fun startListening(meterPort: Int, controlPort: Int) {
        stopListening()
        openMeterSocket(meterPort)
        openControlSocket(controlPort)
    }

    private fun startMonitorTask() {
        // Only created when no monitor exists, so repeated starts do not stack monitors; first
        // check after 1 s, then once a second.
        if (monitorTimer == null) {
            monitorTimer = Timer("MeterUDPClient.monitor").also {
                it.scheduleAtFixedRate(ConnectionMonitorTask(), 1000L, 1000L)
            }
            MeterState.log("Monitor timer started")
        }
    }

    /**
     * The probe only opens and closes the transport to see whether the plugin answers; the real
     * session is opened later by selectServer. A failed probe clears the saved port so later
     * starts skip it.
     */
    private fun probeShmem(port: Int, server: DiscoveredServer) {
        val transport = ShmemTransport()
        val success = transport.connect(port)
        transport.disconnect()
        if (!success) {
            mainThreadPoster.post { AppSettings.getInstance().lastLocalShmemPort = 0 }
            return
        }
        mainThreadPoster.post { shmemProbeOk(port, server) }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Disconnect
    // ─────────────────────────────────────────────────────────────────────────

    private fun disableListeningTask() {
        // Full teardown on the stop thread; it ends with resetMeterTaskStep, which also clears
        // SoundMeter, unlike the reset at the end of stopAllListeningAndReset.
        discoveryActive = false
        releaseShmem()
        currentServer?.let { unregisterClient(it.ip, it.announcePort) }

        setConnectionState(ConnectionState.IDLE)
        cancelHeartbeat()
        cancelLocalBeacon()
        cancelStableDataTimer()
        cancelExpiryTimer()
        cancelDiscoveryWindow()
        stopMulticastListener()
        stopListening()
        setLastPacketTime(null)
        mainThreadPoster.post { resetMeterTaskStep() }
    }

    private fun resetMeterTaskStep() {
        isListening = false; setConnectedServer(null); isServerPickerOpen = false
        SoundMeter.reset()
    }

    private fun resetMeterTask() {
        isListening = false; setConnectedServer(null); isServerPickerOpen = false
    }

    /**
     * Posted after disconnect_ack: clears the connection and returns to IDLE, which sets the
     * Disconnected status.
     */
    private fun disconnectTask() {
        isListening = false; setConnectedServer(null); isServerPickerOpen = false
        setConnectionState(ConnectionState.IDLE)
    }

    private fun registrationRejectedTask() {
        // Clearing lastPacketTime keeps checkConnectionTimeout from reporting a timeout for the
        // rejected server.
        setLastPacketTime(null)
        isListening = false; setConnectedServer(null); isServerPickerOpen = false
        setConnectionState(ConnectionState.IDLE)
        MeterState.log("Plugin is busy — try again after the other client disconnects")
    }

    /**
     * Values after a plugin-confirmed reset: -200 for peaks, integrated and momentary, 0 for RMS,
     * range and short-term, -120 for both Leq readings; SoundMeter is cleared as well.
     */
    private fun resetLoudnessTask() {
        peakLeftValue = -200.0f
        peakRightValue = -200.0f
        rmsLevelValue = 0.0f
        loudnessRangeValue = 0.0f
        loudnessIntegratedValue = -200.0f
        loudnessShortTermValue = 0.0f
        loudnessMomentaryValue = -200.0f
        leqLevelValue = -120.0f
        leqMaxLevelValue = -120.0f
        SoundMeter.reset()
    }

    private fun setSpectrumFromPlugin(enabled: Boolean) {
        // Enabling remembers the current style once; disabling restores it, or CLASSIC when none
        // was saved, and forgets it. Example: CLASSIC to SPECTRO saves CLASSIC, and a second
        // enable while already SPECTRO keeps it.
        if (enabled) {
            if (AppSettings.getInstance().meterStyle != MeterStyle.SPECTRO) {
                AppSettings.getInstance().previousMeterStyle = AppSettings.getInstance().meterStyle
                AppSettings.getInstance().meterStyle = MeterStyle.SPECTRO
            }
        } else {
            if (AppSettings.getInstance().meterStyle == MeterStyle.SPECTRO) {
                val restore = AppSettings.getInstance().previousMeterStyle ?: MeterStyle.CLASSIC
                AppSettings.getInstance().meterStyle = restore
                AppSettings.getInstance().previousMeterStyle = null
            }
        }
    }

    private fun setSpectrumChannelFromPlugin(ch: Int) {
        setSpectrumChannelState(ch)
        // The spectrum source setting changes only when ChannelPresets knows the index; the raw
        // channel is stored either way.
        ChannelPresets.fromIndex(ch)?.let { AppSettings.getInstance().meterSpectroSource = it }
    }

    /**
     * These ack handlers copy the plugin's confirmed value straight into AppSettings, so the
     * settings reflect what the plugin reports rather than what was requested.
     */
    private fun setLeqFromPlugin(enabled: Boolean) { AppSettings.getInstance().showLeq = enabled }
    private fun setLoudnessFromPlugin(enabled: Boolean) { AppSettings.getInstance().showLoudness = enabled }
    private fun setDialAnchorFromPlugin(enabled: Boolean) { AppSettings.getInstance().showDialLoudness = enabled }
    private fun setLeqModeFromPlugin(mode: Int) { AppSettings.getInstance().leqMode = mode }
    private fun setTimecodeFromPlugin(enabled: Boolean) { AppSettings.getInstance().showTimecode = enabled }
    private fun setGatingFromPlugin(mode: Int) { AppSettings.getInstance().loudnessGatingMode = mode }

    private fun setCustomTarget(lufs: Double, label: String) {
        AppSettings.getInstance().userTargetLUFS = lufs
        AppSettings.getInstance().userTargetLabel = label
    }

    private fun setHistoTargetFromPlugin(index: Int) {
        histoTargetIndex.intValue = index
    }

    private fun setHistoZoneFromPlugin(zone: Int) {
        histoZone.intValue = zone
    }

    private fun setSpectrumChannelState(channel: Int) {
        spectrumChannelState.intValue = channel
    }

    private fun setFullFrame(
        status: Byte, offsets: HostOffsets,
        peakValid: Boolean, peakL: Float, peakR: Float, rms: Float, lufsMomentary: Float,
        loudnessValid: Boolean, lufsIntegrated: Float, lufsShort: Float, lufsRange: Float,
        leqValid: Boolean, leqA: Float, leqB: Float, gateValue: Float,
        flags: Int, gateValid: Boolean, loudnessEnabled: Boolean
    ) {
        statusByte.value = status
        hostOffsets.value = offsets

        // Each group falls back to fixed values when its status bit is clear, so a group the
        // plugin marks invalid shows -200 (or 0 for RMS and range, -120 for Leq) instead of its
        // previous reading.
        if (peakValid) {
            peakLeftValue = peakL
            peakRightValue = peakR
            rmsLevelValue = rms
            loudnessMomentaryValue = lufsMomentary
        } else {
            peakLeftValue = -200.0f
            peakRightValue = -200.0f
            rmsLevelValue = 0.0f
            loudnessMomentaryValue = -200.0f
        }

        if (loudnessValid) {
            loudnessIntegratedValue = lufsIntegrated
            loudnessShortTermValue = lufsShort
            loudnessRangeValue = lufsRange
        } else {
            loudnessIntegratedValue = -200.0f
            loudnessShortTermValue = -200.0f
            loudnessRangeValue = 0.0f
        }

        if (leqValid) {
            leqLevelValue = leqA
            leqMaxLevelValue = leqB
        } else {
            leqLevelValue = -120.0f
            leqMaxLevelValue = -120.0f
        }

        leqActive.value = leqValid
        // A negative or non-finite gate becomes -1.0; the same value is written to
        // SoundMeter.currentTime and used as the first argument of each measurement.
        loudnessGate.value = if (gateValue.isFinite() && gateValue >= 0.0f) gateValue.toDouble() else -1.0
        SoundMeter.currentTime = loudnessGate.value

        // Mute and gated flags come from bits 7 and 6 of the frame's status byte.
        val muteFlag = (flags and 0x80) != 0
        val gatedFlag = (flags and 0x40) != 0

        // History measurements are only collected in the HISTO style; the short-term value fills
        // two slots, each with its own validity flag, and momentary validity follows the peak
        // group.
        if (AppSettings.getInstance().meterStyle == MeterStyle.HISTO) {
            SoundMeter.addMeasurement(
                loudnessGate.value,
                lufsShort, loudnessValid && lufsShort.isFinite(),
                lufsShort, loudnessValid && lufsShort.isFinite(),
                lufsMomentary, peakValid && lufsMomentary.isFinite(),
                gateValid, loudnessEnabled, muteFlag, gatedFlag, offsets,
            )
        }
    }

    private fun setMeterLevels(
        index: Int, targetIndex: Int?,
        peakL: Double, peakR: Double,
        rmsLeft: Double, rmsRight: Double,
        flagsLeft: Int, flagsRight: Int
    ) {
        // Both meters of the pair must exist; if meters held 8 entries, indices 0-6 would pass and
        // 10 or 14 would be dropped.
        if (index >= MeterState.meters.size - 1) return

        targetIndex?.let { idx ->
            val target = DetectedFormat.entries.firstOrNull { it.code == idx }
            // A format code with no matching DetectedFormat leaves the current format unchanged.
            target?.let { detectedFormat.value = it; AppSettings.getInstance().applyDetectedFormat(it) }
        }

        val left  = MeterState.meters[index]
        val right = MeterState.meters[index + 1]

        // Each meter gets the peak as both sample and peak, the RMS as peak-from-input and hold,
        // and its own flags byte as the position index.
        left.pushSample(peakL); right.pushSample(peakR)
        left.submitPeak(peakL); right.submitPeak(peakR)
        left.setPeakDbFromInput(rmsLeft); right.setPeakDbFromInput(rmsRight)
        left.setHoldFromLevel(rmsLeft); right.setHoldFromLevel(rmsRight)
        left.setPositionFromIndex(flagsLeft); right.setPositionFromIndex(flagsRight)
        MeterState.meterTick++
        if (AppSettings.getInstance().debugConn) MeterCounters.incrementEventCount()
        MeterState.shortTermTime++
        MeterCounters.INSTANCE.recordFrame()
    }

    private fun setMeterFrame(index: Int,
                              peakL: Double, peakR: Double,
                              rmsLeft: Double, rmsRight: Double,
                              flags: Int) {
        // Same meter updates as setMeterLevels, but one flags byte serves both meters, no format
        // is detected, and the event count is raised without the debugConn check.
        if (index >= MeterState.meters.size - 1) return
        MeterState.meters[index]    .pushSample(peakL)
        MeterState.meters[index + 1].pushSample(peakR)
        MeterState.meters[index]    .submitPeak(peakL)
        MeterState.meters[index + 1].submitPeak(peakR)
        MeterState.meters[index]    .setPeakDbFromInput(rmsLeft)
        MeterState.meters[index + 1].setPeakDbFromInput(rmsRight)
        MeterState.meters[index]    .setHoldFromLevel(rmsLeft)
        MeterState.meters[index + 1].setHoldFromLevel(rmsRight)
        MeterState.meters[index]    .setPositionFromIndex(flags)
        MeterState.meters[index + 1].setPositionFromIndex(flags)
        MeterState.meterTick++
        MeterCounters.incrementEventCount()
        // Past the refresh-rate gate (handleMeterFrame): the debug line's refresh rate and jitter count it.
        MeterCounters.INSTANCE.recordFrame()
    }

    private fun burstHistory(points: List<Triple<Double, Double, Double>>, index: Int) {
        // The burst replaces SoundMeter's samples rather than adding to them.
        SoundMeter.replaceSamples(points)
        MeterState.log("📊 Loudness history burst $index — ${points.size} samples")
    }

    private fun spectrumFrame(samples: List<Float>, channel: Int) {
        // Clearing then adding replaces the bins in two snapshot writes on the poster.
        spectrumBins.clear()
        spectrumBins.addAll(samples)
        spectrumFrameCount.intValue = spectrumFrameCount.intValue + 1
        setSpectrumChannelState(channel)
        if (AppSettings.getInstance().debugConn) MeterCounters.incrementEventCount()
    }

    private fun setTimecodeText(text: String) { timecodeState.value = text }

    private fun setChannelLayoutFromPacket(resolved: ChannelLayout) {
        // layoutRevision is raised by one with every layout change taken from a packet.
        AppSettings.getInstance().meterMode = resolved
        AppSettings.getInstance().layoutRevision = AppSettings.getInstance().layoutRevision + 1
    }

    private fun historyStartTask() {
        // History mode turns showLoudness and showTimecode off; ending it leaves them off.
        isHistoryEnabled = true
        AppSettings.getInstance().showLoudness = false
        AppSettings.getInstance().showTimecode = false
    }

    private fun historyEndTask() {
        isHistoryEnabled = false
    }

    private fun notifyListeners() { MeterState.meters.forEach { it.onHeartbeat() } }

    private fun shmemProbeOk(port: Int, server: DiscoveredServer) {
        // Ignored once a server is connected; otherwise the probed local server is listed once and
        // a discovery window opens, so auto-connect can pick it when it is the only server.
        if (currentServer != null) return
        MeterState.log("🔗 Shmem probe: port $port alive")
        if (serverList.none { it.address == server.address }) serverList.add(server)
        if (discoveryTimer == null) startDiscoveryWindow()
    }

    // ── Listeners & receiver threads ─────────────────────────────────────────

    private fun openMeterSocket(port: Int) {
        // reuseAddress is set before bind so the port can be rebound soon after a previous socket
        // closed. A bind failure is logged and the listener stays off without any state change.
        val socket = try { DatagramSocket(null as SocketAddress?).apply { reuseAddress = true; bind(InetSocketAddress(port)) } }
        catch (e: Exception) { MeterState.log("❌ Meter listener creation failed: ${e.message}"); return }
        meterSocket = socket
        MeterState.log("✅ Meter data listener on port $port")
        meterReceiverThread = thread(isDaemon = true, name = "MeterDataReceiver-$port") {
            meterReceiveLoop(socket)
        }
    }

    private fun openControlSocket(port: Int) {
        val socket = try { DatagramSocket(null as SocketAddress?).apply { reuseAddress = true; bind(InetSocketAddress(port)) } }
        catch (e: Exception) { MeterState.log("❌ Control listener creation failed: ${e.message}"); return }
        controlSocket = socket
        MeterState.log("✅ Control listener on port $port")
        controlReceiverThread = thread(isDaemon = true, name = "ControlReceiver-$port") {
            controlReceiveLoop(socket)
        }
    }

    private fun stopListening() {
        MeterState.log("MeterUDPClient.stopListening() called")
        // Each field is nulled before its socket is closed, so the loop's identity check fails
        // when receive throws; the joins wait up to 300 ms per thread.
        val m = meterSocket; meterSocket = null
        try { m?.close() } catch (_: Exception) {}
        meterReceiverThread?.join(300); meterReceiverThread = null
        val c = controlSocket; controlSocket = null
        try { c?.close() } catch (_: Exception) {}
        controlReceiverThread?.join(300); controlReceiverThread = null
        mainThreadPoster.post { isListening = false }
    }

    private fun meterReceiveLoop(socket: DatagramSocket) {
        // One buffer is reused; each datagram is copied out before decoding, and datagrams longer
        // than 2048 bytes are cut to the buffer size.
        val buf = ByteArray(2048)
        while (meterSocket === socket) {
            try {
                val p = DatagramPacket(buf, buf.size)
                socket.receive(p)
                val data = p.data.copyOfRange(p.offset, p.offset + p.length)
                if (data.isNotEmpty()) {
                    setLastPacketTime(System.currentTimeMillis())
                    // Every non-empty datagram refreshes lastPacketTime; the first one after any
                    // other state moves the connection to RECEIVING.
                    if (connectionState != ConnectionState.RECEIVING) setConnectionState(ConnectionState.RECEIVING)
                    // Packets are still timestamped while paused, but not processed.
                    if (!isProcessingPaused) handleMeterPacket(data)
                }
            } catch (e: Exception) { if (meterSocket !== socket) return }
        }
    }

    private fun controlReceiveLoop(socket: DatagramSocket) {
        val buf = ByteArray(2048)
        while (controlSocket === socket) {
            try {
                val p = DatagramPacket(buf, buf.size)
                socket.receive(p)
                val data = p.data.copyOfRange(p.offset, p.offset + p.length)
                // Control datagrams are decoded on this thread; handleControlMessage posts
                // whatever state it changes.
                if (data.isNotEmpty()) handleControlMessage(data)
            } catch (e: Exception) { if (controlSocket !== socket) return }
        }
    }

    // ── Multicast listener ────────────────────────────────────────────────────

    private fun multicastReceiveLoop(socket: MulticastSocket) {
        val buf = ByteArray(2048)
        // Timeouts every 500 ms just loop to recheck multicastRunning; other errors end the loop
        // once the flag is cleared and are otherwise retried.
        while (multicastRunning) {
            try {
                val p = DatagramPacket(buf, buf.size)
                socket.receive(p)
                val data = p.data.copyOfRange(p.offset, p.offset + p.length)
                // Parsing happens on the poster, not on the receive thread.
                mainThreadPoster.post { handleBeaconPacket(data) }
            } catch (_: SocketTimeoutException) {
            } catch (_: Exception) { if (!multicastRunning) return }
        }
    }

    // ── Discovery handlers (main thread) ─────────────────────────────────────

    private fun handleBeaconPacket(data: ByteArray) {
        // Announcements must be JSON with type "announce", a string ip and a numeric port in
        // 0..65535; the device name defaults to "UDP Meter".
        val msg: JSONObject
        try { msg = JSONObject(String(data, Charsets.UTF_8)) } catch (_: Exception) { return }
        if (msg.optString("type", "") != "announce") { MeterState.log("Unknown message type: ${msg.optString("type", "")}"); return }

        val ip   = msg.opt("ip") as? String
        val port = (msg.opt("port") as? Number)?.toInt() ?: -1
        if (ip == null || port !in 0..65535) { MeterState.log("Invalid announce — missing ip or port"); return }

        val beacon = msg.optString("device", "UDP Meter")
        val shmem  = msg.optBoolean("shmem", false)
        val localIp = localIpAddress() ?: ""

        if (ip != localIp) {
            mainThreadPoster.post { handleDiscoveredServer(ip, port, beacon, shmem) }
        }
    }

    private fun handleDiscoveredServer(ip: String, port: Int, device: String, shmem: Boolean) {
        // Ignored outside discovery. A known address refreshes its device name, lastSeen and shmem
        // flag and returns without trying to auto-connect.
        if (!discoveryActive) return

        val key = "$ip:$port"
        val existingIdx = serverList.indexOfFirst { it.address == key }
        if (existingIdx >= 0) {
            val old = serverList[existingIdx]
            serverList[existingIdx] = old.copy(
                device = device, lastSeen = System.currentTimeMillis(), shmemAvailable = shmem
            )
            return
        }
        val newServer = DiscoveredServer(ip, port, device, shmemAvailable = shmem)
        serverList.add(newServer)
        MeterState.log("Discovered: ${newServer.displayName}")
        if (currentServer != null) return

        // Auto-connect if this device matches the persisted last server
        val lastDevice = AppSettings.getInstance().lastConnectedServerId
        // A new server whose device equals the saved lastConnectedServerId is selected at once;
        // otherwise the first new server opens a discovery window to wait for others.
        if (autoConnectEnabled() && lastDevice.isNotEmpty() && newServer.device == lastDevice) {
            MeterState.log("Discovery: matched last server '$lastDevice' — connecting immediately")
            cancelDiscoveryWindow()
            selectServerDelayed(newServer)
            return
        }
        if (discoveryTimer == null) startDiscoveryWindow()
    }

    private fun expireBeaconLocal(force: Boolean, fresh: HashSet<String>) {
        // Posted after the beacon handlers of the same scan; it removes local entries whose file
        // was not fresh in that scan, keeping the connected server.
        if (!force && !discoveryActive) return
        serverList.removeAll { it.ip == "127.0.0.1" && it.address !in fresh && it.address != currentServer?.address }
    }

    private fun handleLocalBeacon(force: Boolean, device: String, shmem: Boolean, port: Int, key: String) {
        if (!force && !discoveryActive) return

        // Local plugins are always listed with a " - (local)" suffix.
        val localDevice = "$device - (local)"

        // An existing entry is renamed in place when the beacon's device changed. A new local
        // entry replaces any remote entry with the same announce port, so the plugin is not listed
        // twice, and opens a discovery window when nothing is connected.
        val localIdx = serverList.indexOfFirst { it.address == key }
        if (localIdx >= 0) {
            val prev = serverList[localIdx]
            if (prev.device != localDevice)
                MeterState.log("Local plugin renamed: ${prev.device} → $localDevice")
            serverList[localIdx] = prev.copy(device = localDevice, lastSeen = System.currentTimeMillis(), shmemAvailable = shmem)
        } else {
            // Drop a remote entry announcing the same port.
            serverList.removeAll { it.announcePort == port && it.ip != "127.0.0.1" }
            serverList.add(DiscoveredServer("127.0.0.1", port, localDevice, shmemAvailable = shmem))
            MeterState.log("Local plugin found via file beacon: 127.0.0.1:$port" +
                    (if (shmem) " [shmem]" else ""))
            if (currentServer == null && discoveryTimer == null) startDiscoveryWindow()
        }

        // Keep the connected server's name in step with its beacon.
        val cur = currentServer
        // The connected server's name tracks its beacon, so a renamed plugin shows its new name
        // without reconnecting.
        if (cur != null && cur.address == key && cur.device != localDevice) {
            setConnectedServer(cur.copy(device = localDevice))
            MeterState.log("Connected server renamed: → $localDevice")
        }
    }

    // ── Server selection ──────────────────────────────────────────────────────

    private fun setConnectedServer(value: DiscoveredServer?) { connectedServer.value = value }

    /**
     * Auto-connect path: a full reset, start() 500 ms later and selectServer 800 ms after that, so
     * the selection happens about 1.3 s later on freshly opened sockets.
     */
    private fun selectServerDelayed(server: DiscoveredServer) {
        stopAllListeningAndReset()
        mainThreadPoster.postFunctionDelayed({
            start()
            mainThreadPoster.postFunctionDelayed({ selectServer(server) }, 800L)
        }, 500L)
    }

    private fun connectRemote(server: DiscoveredServer) {
        // Aborts when the selection changed during the switch delay. Otherwise it clears
        // SoundMeter, registers, starts the heartbeat and the stability check, and retries
        // registration at 1 s and 3 s while no packet has arrived.
        if (currentServer?.address != server.address) {
            MeterState.log("⚠️ Server changed during switch delay — aborting register for ${server.displayName}")
            return
        }
        SoundMeter.reset()
        registerClient(server.ip, server.announcePort)
        startHeartbeat()
        startStableDataTimer()
        // Registration retries — skipped if the server changed or data arrived
        mainThreadPoster.postFunctionDelayed({
            if (currentServer?.address != server.address) return@postFunctionDelayed
            if (lastPacketTime != null) return@postFunctionDelayed
            MeterState.log("⟳ Register retry 1")
            registerClient(server.ip, server.announcePort)
            mainThreadPoster.postFunctionDelayed({
                if (currentServer?.address != server.address) return@postFunctionDelayed
                if (lastPacketTime != null) return@postFunctionDelayed
                MeterState.log("⟳ Register retry 2")
                registerClient(server.ip, server.announcePort)
            }, 2_000L)
        }, 1_000L)
    }

    private fun startHeartbeat() {
        cancelHeartbeat()
        heartbeatTimer = Timer("MeterUDPClient.heartbeat").also {
            // First heartbeat 3 s after start, then every 3 s at a fixed rate.
            it.scheduleAtFixedRate(HeartbeatTask(), 3000L, 3000L)
        }
        MeterState.log("♥ Heartbeat timer started (3 s interval)")
    }

    // ── Entry points for the Java timer tasks ────────────────────────────────

    @JvmStatic fun sendHeartbeat(client: MeterUdpClient) = client.sendHeartbeat()
    /**
     * Static entry points for the Java timer tasks; each forwards to the private body on the given
     * client.
     */
    @JvmStatic fun expireDiscoveryWindow(client: MeterUdpClient) = client.onDiscoveryWindowExpired()
    @JvmStatic fun pollLocalBeacon(client: MeterUdpClient) = client.runLocalBeacon()
    @JvmStatic fun expireServers(client: MeterUdpClient) = client.expireStaleServers()
    @JvmStatic fun checkConnection(client: MeterUdpClient) = client.checkConnectionTimeout()
    @JvmStatic fun resetReconnectAttempts(value: Int) { reconnectAttempts = value }
    @JvmStatic fun setStableDataTimer(timer: Timer?) { stableDataTimer = timer }

    private fun sendHeartbeat() {
        // Without a current server nothing is sent, so a tick arriving after a disconnect does
        // nothing.
        val server = currentServer ?: return
        sendByteCommand(server.ip, AppSettings.getInstance().unicastPort + 1, HEARTBEAT_BYTE, null)
    }

    private fun shmemOpenComplete(port: Int, transport: ShmemTransport, success: Boolean, device: String) {
        // A result for a port other than the current server's is stale: its transport is closed
        // and dropped. With no current server the result is still accepted.
        val currentPort = currentServer?.announcePort
        if (currentPort != null && currentPort != port) {
            MeterState.log("🔗 Shmem open for port $port superseded by port $currentPort, discarding")
            transport.disconnect(); return
        }
        // A failed open falls back to the UDP registration path for the same server.
        if (!success) {
            MeterState.log("⚠️ ShmemTransport: failed for port $port — local shmem unavailable, going on over UDP")
            currentServer?.let { connectRemote(it) }; return
        }
        shmemTransport = transport
        shmemConnected = true
        SoundMeter.reset()

        // Ask the plugin to send its current settings.
        val syncMsg = JSONObject().apply { put("type", "sync_settings" as Any) }
        // sync_settings asks the plugin to report its settings; the resulting acks update
        // AppSettings through handleControlMessage.
        transport.send(syncMsg)
        transport.requestHistory() // request history burst

        setConnectionState(ConnectionState.RECEIVING)
        // Marking RECEIVING and stamping lastPacketTime up front keeps checkConnectionTimeout from
        // firing before the first shmem heartbeat.
        setLastPacketTime(System.currentTimeMillis())
        MeterState.log("✅ Connected to $device via shmem IPC — sent sync_settings")
        startStableDataTimer()
    }

    // ── Timer task bodies ─────────────────────────────────────────────────────

    private fun expireStaleServers() {
        // The cutoff is taken on the timer thread and the removal runs on the poster; with a 4 s
        // period and a 12 s expiry, a server leaves the list 12-16 s after it was last seen, while
        // the connected server is kept.
        val cutoff = System.currentTimeMillis() - SERVER_EXPIRY_MS
        mainThreadPoster.post {
            val before = serverList.size
            serverList.removeAll { it.lastSeen < cutoff && it.address != currentServer?.address }
            if (serverList.size < before) {
                MeterState.log("Expiry: removed ${before - serverList.size} stale server(s)")
            }
        }
    }

    private fun onDiscoveryWindowExpired() {
        cancelDiscoveryWindow()
        // Does nothing once a server is connected, and leaves the choice to the user while the
        // picker is open.
        if (currentServer != null) return
        if (isServerPickerOpen) {
            MeterState.log("Discovery window expired — server picker is open, skipping auto-connect")
            return
        }
        // Zero servers restarts the 3 s window; one server is auto-selected; with several, the
        // saved device name wins, then the saved remote host, otherwise the picker opens. With
        // auto-connect off, one or more servers lead to no action and no new window.
        when (serverList.size) {
            0 -> {
                MeterState.log("Discovery window expired — no servers yet, restarting")
                startDiscoveryWindow()
            }
            1 -> if (autoConnectEnabled()) {
                val only = serverList[0]
                MeterState.log("Discovery: 1 server — auto-connecting to ${only.displayName}")
                selectServerDelayed(only)
            }
            else -> if (autoConnectEnabled()) {
                val lastDevice = AppSettings.getInstance().lastConnectedServerId
                val byName = if (lastDevice.isNotEmpty()) serverList.firstOrNull { it.device == lastDevice } else null
                if (byName != null) {
                    MeterState.log("Discovery: ${serverList.size} servers found, auto-connecting to last server ${byName.displayName}")
                    selectServerDelayed(byName)
                    return
                }
                val host = AppSettings.getInstance().unicastHost
                val byHost = if (host.isNotEmpty() && host != "127.0.0.1") serverList.firstOrNull { it.ip == host } else null
                if (byHost != null) {
                    MeterState.log("Discovery: ${serverList.size} servers found, auto-connecting to saved remote host $host")
                    selectServerDelayed(byHost)
                    return
                }
                MeterState.log("Discovery: ${serverList.size} servers found — '$lastDevice' not in list, showing picker")
                isServerPickerOpen = true
            }
        }
    }

    private fun checkConnectionTimeout() {
        // Only a listening connection with a recorded packet can time out; after a timeout
        // lastPacketTime stays null until data arrives again.
        if (!isListening) return
        val last = lastPacketTime ?: return
        if (System.currentTimeMillis() - last < CONNECT_TIMEOUT_MS) return

        // A shared-memory timeout drops the transport and the saved port, so the local plugin has
        // to be found again through its beacon.
        if (shmemConnected) {
            MeterState.log("⏱ Shmem timeout — local plugin gone, re-entering discovery")
            releaseShmem()
            AppSettings.getInstance().lastLocalShmemPort = 0
            cancelStableDataTimer()
        } else {
            // Over UDP, the second timeout without a reset in between moves the data port up by 5
            // and starts the count again. Example: unicastPort 9000 becomes 9005, and later
            // register messages name 9005.
            reconnectAttempts++
            cancelStableDataTimer()
            if (reconnectAttempts >= 2) {
                // Repeated timeouts: move to another data port
                val newPort = AppSettings.getInstance().unicastPort + 5
                MeterState.log("⚠️ Port blip pattern (${reconnectAttempts}x) — switching data port ${AppSettings.getInstance().unicastPort} → $newPort")
                AppSettings.getInstance().unicastPort = newPort
                reconnectAttempts = 0
            } else {
                MeterState.log("⏱ Timeout — attempt $reconnectAttempts/3 before port switch")
            }
        }
        // The connection is cleared on the poster, and discovery restarts with a fresh multicast
        // listener, expiry timer, discovery window and beacon poll, so auto-connect can pick a
        // server again.
        setLastPacketTime(null)
        // On the UI poster; IDLE (status Disconnected) lets the next datagram announce RECEIVING again.
        mainThreadPoster.post {
            isListening = false
            setConnectedServer(null)
            isServerPickerOpen = false
            setConnectionState(ConnectionState.IDLE)
        }
        cancelHeartbeat()
        discoveryActive = true
        stopMulticastListener()
        val ip = AppSettings.getInstance().multicastAddress
        startMulticastListener(ip, AppSettings.getInstance().multicastPort)
        startExpiryTimer()
        startDiscoveryWindow()
        startLocalBeacon()
    }

    // analysis views: set once the spectrum source has been chosen for the detected format
    var isSourceDetected = false
        private set
    fun setDetected(detected: Boolean) { isSourceDetected = detected }
}
