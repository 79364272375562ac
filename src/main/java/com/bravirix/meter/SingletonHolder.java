package com.bravirix.meter;

/**
 * The instance is created eagerly at class load, and every call returns the same object.
 */
public final class SingletonHolder {
    private static SingletonHolder instance = new SingletonHolder();

    private SingletonHolder() {}

    public static SingletonHolder getInstance() {
        return instance;
    }

    public static SingletonHolder get() {
        return instance;
    }

    public static SingletonHolder instance() {
        return instance;
    }
}
