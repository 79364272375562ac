/*
 * A timer task that posts a check to the UI poster. If the client is listening and its last packet
 * arrived within the connect timeout, the check resets the reconnect counter, logging first when
 * the counter was above zero. After that it clears the stable-data timer reference.
 */
package com.bravirix.meter;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StabilityCheckTask extends TimerTask {
    StabilityCheckTask() {
    }

    @Override
    public final void run() {
        MeterUdpClient.getUiPoster().post((Function0<Unit>) StabilityCheckTask::checkStability);
    }

    private static final Unit checkStability() {
        Long lastPkt = MeterUdpClient.instance.getLastPacketTime();
        // A null last-packet time means no packet has been seen yet, so the counter is left alone.
        if (MeterUdpClient.isListening() && lastPkt != null) {
            long elapsed = System.currentTimeMillis() - lastPkt;
            if (elapsed < MeterUdpClient.getConnectTimeout()) {
                if (MeterUdpClient.getReconnectAttempts() > 0) {
                    MeterState.log("✅ Data stable for " + (MeterUdpClient.getStaleTimeout() / 1000L) + "s — port healthy, resetting reconnect counter");
                }

                MeterUdpClient.resetReconnectAttempts(0);
            }
        }

        // This runs whether or not the check passed, so afterward the client holds no stability
        // timer.
        MeterUdpClient.setStableDataTimer((Timer)null);
        return Unit.INSTANCE;
    }
}
