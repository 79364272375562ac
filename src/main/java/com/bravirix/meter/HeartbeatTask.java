/*
 * On each timer tick, posts a heartbeat send to the client's UI poster instead of sending directly
 * from the timer thread.
 */
package com.bravirix.meter;

import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HeartbeatTask extends TimerTask {
    HeartbeatTask() {
    }

    @Override
    public final void run() {
        MeterUdpClient.getUiPoster().post((Function0<Unit>) HeartbeatTask::sendHeartbeat);
    }

    private static final Unit sendHeartbeat() {
        MeterUdpClient.sendHeartbeat(MeterUdpClient.instance);
        return Unit.INSTANCE;
    }
}
