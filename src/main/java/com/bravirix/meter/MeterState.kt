package com.bravirix.meter

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf

/** Global singleton holding observable UI state and the log buffer. */
internal object MeterState {
    /** Fixed list of channel measurement states available to the UI. */
    val meters = mutableStateListOf<ChannelInfo>().apply { repeat(16) { add(ChannelInfo()) } }

    /**
     * Init blocks and property initializers run in declaration order, so this runs before logText
     * is created.
     */
    init {
        mutableStateOf(false)
    }

    /** Internal holder for log text */
    private val logText = mutableStateOf("")

    /** Log text buffer displayed in the UI */
    var log: String
        get() = logText.value
        private set(value) {
            logText.value = value
        }

    private val meterTickState = mutableLongStateOf(0L)

    var meterTick: Long
        get() = meterTickState.longValue
        set(value) {
            meterTickState.longValue = value
        }

    private val shortTermState = mutableLongStateOf(0L)

    var shortTermTime: Long
        get() = shortTermState.longValue
        set(value) {
            shortTermState.longValue = value
        }

    private val statusState = mutableStateOf<MeterMode>(Disconnected.INSTANCE)

    /** The connection status the UDP client last set. */
    var connectionStatus: MeterMode
        get() = statusState.value
        set(value) {
            statusState.value = value
        }

    private val alwaysOnTopState = mutableStateOf(true)

    /** Updates the flag held in [alwaysOnTopState]. */
    fun setAlwaysOnTop(value: Boolean) {
        alwaysOnTopState.value = value
    }

    init {
        mutableStateOf(false)
    }

    /** Scheduler used for log appends. */
    private val logDispatcher = MeterTaskScheduler(UiThread.getInstance())

    /** Prints a log entry and appends it to [log] on the scheduler. */
    @JvmStatic
    fun log(message: String) {
        // Printed right away; the on-screen log is only updated when the scheduler runs the posted
        // append.
        println("MeterApp: $message")
        logDispatcher.post { appendLogLine(message) }
    }

    /** Appends a line and trims the oldest text once the buffer grows too large. */
    private fun appendLogLine(message: String) {
        log += "$message\n"
        // Once past 20,000 characters, the first 5,000 are dropped, so the buffer stays bounded;
        // the cut can fall mid-line.
        if (log.length > 20_000) {
            log = log.substring(5000)
        }
    }

    /** The connection status shown by the status dot: [connectionStatus]. */
    fun currentStatus(): MeterMode = connectionStatus

    fun setStatus(status: MeterMode) { connectionStatus = status }

    /** Level frames applied so far, shown as "Meter Tick" on the debug line. */
    fun tick(): Long = meterTick

    fun meters(): List<ChannelInfo> = meters
}
