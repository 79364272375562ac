/*
 * Runs once a second. With debugConn on, it copies the three raw counts into MeterCounters'
 * snapshot state and zeros them; otherwise it publishes zeros. Either way it then reposts itself.
 */
package com.bravirix.meter;

public final class SnapshotTask implements Runnable {
    SnapshotTask() {
    }

    @Override
    public final void run() {
        MeterCounters.getSettings();
        if (AppSettings.INSTANCE.getDebugConn()) {
            // The copy and the reset happen in one lock hold, so a count added between them cannot
            // be lost.
            synchronized (MeterCounters.getLock()) {
                MeterCounters.snapshotPacketCount(MeterCounters.INSTANCE, MeterCounters.getPacketCount());
                MeterCounters.snapshotEventCount(MeterCounters.INSTANCE, MeterCounters.getEventCount());
                MeterCounters.snapshotFrameCount(MeterCounters.INSTANCE, MeterCounters.getFrameCount());
                MeterCounters.resetPacketCount(0);
                MeterCounters.resetEventCount(0);
                MeterCounters.resetFrameCount(0);
            }
        } else {
            MeterCounters.snapshotPacketCount(MeterCounters.INSTANCE, 0);
            MeterCounters.snapshotEventCount(MeterCounters.INSTANCE, 0);
            MeterCounters.snapshotFrameCount(MeterCounters.INSTANCE, 0);
        }

        MeterCounters.getScheduler().postDelayed(this, 1000L);
    }
}
