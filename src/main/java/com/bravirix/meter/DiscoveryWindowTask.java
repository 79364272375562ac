/*
 * A timer task that does not expire the discovery window itself but posts that step to the
 * client's UI poster, so the expiry runs through the poster.
 */
package com.bravirix.meter;

import java.util.TimerTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DiscoveryWindowTask extends TimerTask {
    DiscoveryWindowTask() {
    }

    @Override
    public final void run() {
        // The method reference is cast to Function0 so the poster accepts it; the handler returns
        // Unit to satisfy that type.
        MeterUdpClient.getUiPoster().post((Function0<Unit>) DiscoveryWindowTask::onDiscoveryWindowExpired);
    }

    private static final Unit onDiscoveryWindowExpired() {
        MeterUdpClient.expireDiscoveryWindow(MeterUdpClient.instance);
        return Unit.INSTANCE;
    }
}
