/*
 * On each timer tick, calls the client's expireServers directly on the timer thread.
 */
package com.bravirix.meter;

import java.util.TimerTask;

public final class ServerExpiryTask extends TimerTask {
    ServerExpiryTask() {
    }

    @Override
    public final void run() {
        MeterUdpClient.expireServers(MeterUdpClient.instance);
    }
}
