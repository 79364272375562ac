package com.bravirix.meter;

import kotlin.Lazy;

/**
 * Exposes the lazily created AudioSampleBuffer instance.
 */
public final class StateAccessor {

    private StateAccessor() {}

    /**
     * The first call creates the buffer through the Lazy. Later calls return that same instance.
     */
    public static AudioSampleBuffer getSamples() {
        return (AudioSampleBuffer) AudioSampleBuffer.getInstanceLazy().getValue();
    }
}
