package com.bravirix.meter;

public final class ControllerStopAction implements b.c.f.j.bl {
    private MeterUdpClient controller;

    public ControllerStopAction(MeterUdpClient controller) {
        this.controller = controller;
    }

    /**
     * Always turns spectrum off, the same as ControllerStopListener.
     */
    public final void a() {
        this.controller.setSpectrumEnabled(false);
    }
}
