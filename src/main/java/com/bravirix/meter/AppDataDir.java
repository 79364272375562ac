/*
 * Resolves a per-user data directory on first use and reuses it after that. When APPDATA is set
 * and not blank, the directory goes under it. Otherwise a hidden folder in user.home is used, and
 * both branches create missing parent folders.
 */
package com.bravirix.meter;

import java.io.File;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;

public final class AppDataDir {
    public static final AppDataDir instance = new AppDataDir();
    /**
     * LazyKt.lazy runs createAppDataDir once, on the first getAppDataDir call, and caches the
     * resulting File.
     */
    private static final Lazy appDataDir = LazyKt.lazy(AppDataDir::createAppDataDir);

    private AppDataDir() {}

    public static File getAppDataDir() {
        return (File) appDataDir.getValue();
    }

    private static File createAppDataDir() {
        String envAppData = System.getenv("APPDATA");
        File dir;
        // An APPDATA value holding only whitespace falls through to the user.home branch.
        if (envAppData != null && !StringsKt.isBlank(envAppData)) {
            File windowsDir = new File(envAppData, "UdpAudioMeter");
            windowsDir.mkdirs();
            dir = windowsDir;
        } else {
            File userHome = new File(System.getProperty("user.home"), ".udpaudiometer");
            userHome.mkdirs();
            dir = userHome;
        }
        return dir;
    }
}
