package com.bravirix.meter;

public final class ActionRunnerA implements b.c.f.j.bl {

    @Override
    public void a() {
        // This turns the goniometer off on the shared client instance.
        MeterUdpClient.instance.setGoniometerEnabled(false);
    }
}
