package com.bravirix.meter;

import java.util.TimerTask;

public final class ReconnectTask extends TimerTask {
    ReconnectTask() {
    }

    @Override
    public final void run() {
        // Passes false with default mask 1 on the timer thread.
        MeterUdpClient.reconnect$default(MeterUdpClient.instance, false, 1);
    }
}
