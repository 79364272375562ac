package com.bravirix.meter;

public final class ControllerStopListener implements b.c.f.j.bl {
    private MeterUdpClient controller;

    public ControllerStopListener(MeterUdpClient controller) {
        this.controller = controller;
    }

    /**
     * Always turns spectrum off on the held controller.
     */
    public final void a() {
        this.controller.setSpectrumEnabled(false);
    }
}
