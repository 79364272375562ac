package com.bravirix.meter;

import androidx.compose.runtime.DisposableEffectResult;

public final class StopAndMuteAction implements DisposableEffectResult {
   private AppSettings meterController;

   public StopAndMuteAction(AppSettings meterController) {
      this.meterController = meterController;
   }

   public final void dispose() {
      // Processing is resumed before the mute flag is cleared, so both change together whenever
      // this action runs.
      MeterUdpClient.instance.resumeProcessing();
      AppSettings.setMuted(false);
   }
}
