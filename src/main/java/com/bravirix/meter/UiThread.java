/*
 * One eagerly created instance, returned by all three static accessors; the private constructor
 * prevents any other.
 */
package com.bravirix.meter;

public final class UiThread {
    private static UiThread instance = new UiThread();

    private UiThread() {}

    public static UiThread getInstance() {
        return instance;
    }

    public static UiThread get() {
        return instance;
    }

    public static UiThread instance() {
        return instance;
    }
}
