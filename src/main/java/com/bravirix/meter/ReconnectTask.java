package com.bravirix.meter;

import java.util.TimerTask;

public final class ReconnectTask extends TimerTask {
    ReconnectTask() {
    }

    @Override
    public final void run() {
        // Runs the client's link check on the timer thread.
        MeterUdpClient.reconnect(MeterUdpClient.instance);
    }
}
