package com.bravirix.meter;

import java.util.TimerTask;

public final class PollTask extends TimerTask {
    PollTask() {
    }

    @Override
    public final void run() {
        // Calls the client directly on the timer thread.
        MeterUdpClient.pollServer(MeterUdpClient.instance);
    }
}
