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
        MainContentLambdaKt.showMainWindow();
    }
}
