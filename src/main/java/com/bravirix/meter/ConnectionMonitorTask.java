package com.bravirix.meter;

import java.util.TimerTask;

public final class ConnectionMonitorTask extends TimerTask {
    /**
     * Package-private, so only code in this package creates and schedules it.
     */
    ConnectionMonitorTask() {
    }

    @Override
    public final void run() {
        // Runs the client's link check on the timer thread.
        MeterUdpClient.checkConnection(MeterUdpClient.instance);
    }
}
