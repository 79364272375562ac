/*
 * A Compose cleanup handle: disposing it calls setSpectrumEnabled(false) on the client passed to
 * its constructor.
 */
package com.bravirix.meter;

import androidx.compose.runtime.DisposableEffectResult;

public final class ControllerStopListener implements DisposableEffectResult {
    private MeterUdpClient controller;

    public ControllerStopListener(MeterUdpClient controller) {
        this.controller = controller;
    }

    public final void dispose() {
        this.controller.setSpectrumEnabled(false);
    }
}
