package com.bravirix.meter

import b.c.e.H

/** Global singleton holding observable UI state and the log buffer. */
internal object MeterState {
    /** Fixed list of channel measurement states available to the UI. */
    val meters = H.i<ChannelInfo>().apply { repeat(16) { add(ChannelInfo()) } }

    /**
     * Init blocks and property initializers run in declaration order, so this runs before logText
     * is created.
     */
    init {
        H.a(false)
    }

    /** Internal holder for log text */
    private val logText = H.a("")

    /** Log text buffer displayed in the UI */
    var log: String
        get() = logText.b()
        private set(value) {
            logText.a(value)
        }

    private val integratedState = H.a(0L)

    var integratedTime: Long
        get() = integratedState.d()
        set(value) {
            integratedState.b(value)
        }

    private val shortTermState = H.a(0L)

    var shortTermTime: Long
        get() = shortTermState.d()
        set(value) {
            shortTermState.b(value)
        }

    private val selectedState = H.a<MeterMode>(MeterModeThird)

    /** Currently active measurement mode selected by the user. */
    var selectedTarget: MeterMode
        get() = selectedState.b()
        set(value) {
            selectedState.a(value)
        }

    private val alwaysOnTopState = H.a(true)

    /** Updates the flag held in [alwaysOnTopState]. */
    fun setAlwaysOnTop(value: Boolean) {
        alwaysOnTopState.a(value)
    }

    init {
        H.a(false)
    }

    /** Scheduler used for log appends and the delayed [flushPending] call. */
    private val logDispatcher = MeterTaskScheduler(UNSCHEDULED)

    /**
     * Stops the UDP client at first access to this object and queues its restart 300 ms later on
     * logDispatcher.
     */
    init {
        MeterUdpClient.stop()
        logDispatcher.postFunctionDelayed(MeterState::flushPending, 300L)
    }

    /** Prints a log entry and appends it to [log] on the scheduler. */
    fun log(message: String) {
        // Printed right away; the on-screen log is only updated when the scheduler runs the posted
        // append.
        println("MeterApp: $message")
        logDispatcher.post { appendLogLine(message) }
    }

    /** Delayed call into [MeterUdpClient.start]. */
    private fun flushPending() {
        MeterUdpClient.start()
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
}
