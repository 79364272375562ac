/*
 * Compose effect cleanup that, when disposed, resumes processing on the shared MeterUdpClient
 * instance and then clears the muted flag.
 */
package com.bravirix.meter;

import androidx.compose.runtime.DisposableEffectResult;

public final class ResumeAndUnmuteAction implements DisposableEffectResult {
   private AppSettings meterController;

   public ResumeAndUnmuteAction(AppSettings meterController) {
      this.meterController = meterController;
   }

   public final void dispose() {
      MeterUdpClient.instance.resumeProcessing();
      AppSettings.setMuted(false);
   }
}
