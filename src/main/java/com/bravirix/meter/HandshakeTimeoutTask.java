package com.bravirix.meter;

import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Runs on the timer thread and hands the timeout handling to the UI poster, so the client state is
 * only touched there.
 */
public final class HandshakeTimeoutTask extends TimerTask {
    HandshakeTimeoutTask() {
    }

    @Override
    public final void run() {
        MeterUdpClient.getUiPoster().post((Function0<Unit>) HandshakeTimeoutTask::onHandshakeTimeout);
    }

    private static final Unit onHandshakeTimeout() {
        MeterUdpClient.handleHandshakeTimeout(MeterUdpClient.instance);
        return Unit.INSTANCE;
    }
}
