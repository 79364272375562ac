/*
 * A Compose disposable-effect result that turns spectrum off on the client it was given once its
 * effect is disposed.
 */
package com.bravirix.meter;

import androidx.compose.runtime.DisposableEffectResult;

public final class ControllerStopAction implements DisposableEffectResult {
    private MeterUdpClient controller;

    public ControllerStopAction(MeterUdpClient controller) {
        this.controller = controller;
    }

    public final void dispose() {
        this.controller.setSpectrumEnabled(false);
    }
}
