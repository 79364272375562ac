package com.bravirix.meter;

import java.util.TimerTask;

public final class RefreshTask extends TimerTask {
    RefreshTask() {
    }

    @Override
    public final void run() {
        // Calls the client directly on the timer thread.
        MeterUdpClient.refreshState(MeterUdpClient.instance);
    }
}
