/*
 * Compose disposal callback that turns MeterUdpClient's goniometer off when the effect leaves
 * composition.
 */
package com.bravirix.meter;

import androidx.compose.runtime.DisposableEffectResult;

public final class GoniometerOffEffect implements DisposableEffectResult {

    @Override
    public void dispose() {
        MeterUdpClient.instance.setGoniometerEnabled(false);
    }
}
