package com.bravirix.meter;

/**
 * Keeps debug counts of packets, events and frames. Recorders bump plain int counts under a shared
 * lock. Once a second, SnapshotTask copies them into Compose state that the UI reads and zeros
 * them, or publishes zeros when debugConn is off. The static initializer starts that cycle on a
 * scheduler built over UiThread.get(), so loading the class starts sampling. recordFrame also
 * publishes the latest slow frame gap in milliseconds.
 */
public final class MeterCounters {
    public static final MeterCounters INSTANCE = new MeterCounters();
    private static final AppSettings settings = AppSettings.INSTANCE;
    /**
     * These states hold the last one-second totals. Writing one notifies Compose readers, and
     * structuralEqualityPolicy skips the notification when the same value is written again.
     */
    private static final androidx.compose.runtime.MutableState<Integer> packetCountSnapshotState = androidx.compose.runtime.SnapshotStateKt.mutableStateOf(Integer.valueOf(0), androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
    private static final androidx.compose.runtime.MutableState<Integer> frameCountSnapshotState = androidx.compose.runtime.SnapshotStateKt.mutableStateOf(Integer.valueOf(0), androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
    private static final androidx.compose.runtime.MutableState<Integer> eventCountSnapshotState = androidx.compose.runtime.SnapshotStateKt.mutableStateOf(Integer.valueOf(0), androidx.compose.runtime.SnapshotStateKt.structuralEqualityPolicy());
    private static final androidx.compose.runtime.MutableDoubleState frameTimeSnapshotState = androidx.compose.runtime.SnapshotDoubleStateKt.mutableDoubleStateOf(0.0);
    /**
     * Guards the three raw counts below, which the recorders, resetCounters and SnapshotTask all
     * share.
     */
    private static final Object lock = new Object();
    private static int packetCount;
    private static int eventCount;
    private static int frameCount;
    /**
     * The reference point for frame gaps, so the first recordFrame measures from the time the
     * class loaded.
     */
    private static long lastFrameTimeMs = System.currentTimeMillis();
    private static final MeterTaskScheduler scheduler = new MeterTaskScheduler(UiThread.get());
    /**
     * Holds the scheduled snapshot task so the static initializer can cancel an earlier one before
     * posting.
     */
    private static Runnable pendingTask;

    private MeterCounters() {
    }

    private static void setPacketCountSnapshot(int value) {
        packetCountSnapshotState.setValue(value);
    }

    public static int getFrameCountSnapshot() {
        return frameCountSnapshotState.getValue();
    }

    private static void setFrameCountSnapshot(int value) {
        frameCountSnapshotState.setValue(value);
    }

    public static int getEventCountSnapshot() {
        return eventCountSnapshotState.getValue();
    }

    private static void setEventCountSnapshot(int value) {
        eventCountSnapshotState.setValue(value);
    }

    public static double getFrameTimeSnapshot() {
        return frameTimeSnapshotState.getDoubleValue();
    }

    private static void setFrameTimeSnapshot(double value) {
        frameTimeSnapshotState.setDoubleValue(value);
    }

    /**
     * Zeros the raw counts under the lock, then clears the published snapshots, so the UI shows 0
     * until the next one-second snapshot.
     */
    public final void resetCounters() {
        synchronized (lock) {
            packetCount = 0;
            eventCount = 0;
            frameCount = 0;
        }

        setPacketCountSnapshot(0);
        setEventCountSnapshot(0);
        setFrameCountSnapshot(0);
        setFrameTimeSnapshot(0.0);
    }

    /** Counts one received meter packet; the 1 s snapshot shows it as UDP updates per second. */
    public static void recordPacket() {
        synchronized (lock) {
            packetCount += 1;
        }
    }

    public static int getPacketCountSnapshot() {
        return packetCountSnapshotState.getValue();
    }

    // The names the debug line (MeterMainKt.StatusDotView) reads through MeterCounters.INSTANCE.
    public final void reset() {
        resetCounters();
    }

    public final double udpJitterMs() {
        return getFrameTimeSnapshot();
    }

    public final int udpUpdatesPerSecond() {
        return getPacketCountSnapshot();
    }

    public final int refreshCount() {
        return getFrameCountSnapshot();
    }

    public static void incrementEventCount() {
        synchronized (lock) {
            eventCount += 1;
        }
    }

    /**
     * Does anything only while debugConn is on. The gap is measured in seconds and published as
     * milliseconds only when it exceeds 30 ms: a 45 ms gap shows 45, while a 16 ms gap leaves the
     * previous value in place.
     */
    public final void recordFrame() {
        if (AppSettings.INSTANCE.getDebugConn()) {
            long now = System.currentTimeMillis();
            double delta = (now - lastFrameTimeMs) / 1000.0;
            lastFrameTimeMs = now;
            synchronized (lock) {
                frameCount += 1;
            }

            if (delta > 0.03) {
                setFrameTimeSnapshot(delta * 1000);
            }

        }
    }

    public static final AppSettings getSettings() {
        return settings;
    }

    public static final Object getLock() {
        return lock;
    }

    /**
     * The counters argument is not used; each of these writes the static snapshot state directly.
     */
    public static final void snapshotPacketCount(MeterCounters counters, int value) {
        setPacketCountSnapshot(value);
    }

    public static final void snapshotEventCount(MeterCounters counters, int value) {
        setEventCountSnapshot(value);
    }

    public static final void snapshotFrameCount(MeterCounters counters, int value) {
        setFrameCountSnapshot(value);
    }

    public static final MeterTaskScheduler getScheduler() {
        return scheduler;
    }

    public static final int getPacketCount() {
        return packetCount;
    }

    public static final int getEventCount() {
        return eventCount;
    }

    public static final int getFrameCount() {
        return frameCount;
    }

    /**
     * Each ignores its argument and sets its count to 0. SnapshotTask calls them while holding the
     * lock.
     */
    public static final void resetPacketCount(int value) {
        packetCount = 0;
    }

    public static final void resetEventCount(int value) {
        eventCount = 0;
    }

    public static final void resetFrameCount(int value) {
        frameCount = 0;
    }

    static {
        // Cancels any task still held in pendingTask, then posts a fresh SnapshotTask for 1000 ms
        // later. From then on, SnapshotTask reposts itself on every run.
        Runnable previous = pendingTask;
        if (previous != null) {
            scheduler.cancelTask(previous);
        }

        pendingTask = null;
        Runnable task = new SnapshotTask();
        pendingTask = task;
        scheduler.postDelayed(task, 1000L);
    }
}
