package com.bravirix.meter;

import kotlin.jvm.functions.Function3;

public final class MainKt {
    public static void main(String[] args) {
        // Must run before getController(), because the controller is read from MeterStartup right
        // after this call.
        MeterStartup.initialize();
        MeterStartup.getController().prepare();
        // The controller is prepared before it is started. Both flags are cleared only once
        // start() has returned.
        MeterStartup.getController().start();
        MeterStartup.setPrimaryFlag(false);
        MeterStartup.setSecondaryFlag(false);
        // The background service starts only after the flags are cleared and before the window is
        // built.
        BackgroundService.getInstance().start();
        DisplaySettings.setEnabled(true);
        // Initial window size: 1180 x 820
        b.c.f.v.aI windowState = b.c.f.v.aN.a(null, false, null, b.c.a.e.g(b.c.f.s.e.c(1180.0F), b.c.f.s.e.c(820.0F)), 7);
        // The window content receives the same windowState that was created above, so it starts at
        // 1180 x 820.
        b.c.f.v.c.a(false, (Function3) b.c.e.d.v.a(-637175262, true, new MainWindowContent(windowState)), 1);
    }
}
