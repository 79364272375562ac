/*
 * On each timer tick, calls the client's pollLocalBeacon directly on the timer thread.
 */
package com.bravirix.meter;

import java.util.TimerTask;

public final class LocalBeaconTask extends TimerTask {
    LocalBeaconTask() {
    }

    @Override
    public final void run() {
        MeterUdpClient.pollLocalBeacon(MeterUdpClient.instance);
    }
}
