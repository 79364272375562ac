package com.bravirix.meter;

public final class ActionRunnerB implements b.c.f.j.bl {

    @Override
    public void a() {
        // This resumes processing through a static call that uses no instance state.
        MeterUdpClient.resumeProcessing();
    }
}
