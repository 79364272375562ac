/*
 * Compose disposal callback that calls MeterUdpClient.resumeProcessing when the effect leaves
 * composition.
 */
package com.bravirix.meter;

import androidx.compose.runtime.DisposableEffectResult;

public final class ResumeProcessingAction implements DisposableEffectResult {

    @Override
    public void dispose() {
        MeterUdpClient.resumeProcessing();
    }
}
