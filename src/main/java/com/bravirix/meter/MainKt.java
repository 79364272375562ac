package com.bravirix.meter;


public final class MainKt {
    public static void main(String[] args) {
        // Must run before getInstance(), because the settings are read from AppSettings right
        // after this call.
        AppSettings.INSTANCE.ensureInitialized();
        AppSettings.getInstance().ensureDefaultSettings();
        // The defaults are ensured before they are loaded. Both flags are cleared only once
        // loadSettings() has returned.
        AppSettings.getInstance().loadSettings();
        AppSettings.INSTANCE.setDebugFlag(false);
        AppSettings.INSTANCE.setDebugTrace(false);
        // A custom logo saved in an earlier run is shown from the start.
        CustomLogo.INSTANCE.loadOnce();
        // The background service starts only after the flags are cleared and before the window is
        // built.
        MeterUdpClient.INSTANCE.getInstance().start();
        MeterState.INSTANCE.setAlwaysOnTop(true);
        MainContentLambdaKt.showMainWindow();
    }
}
