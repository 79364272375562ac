package com.bravirix.meter;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.MutableState;

public final class ApplyPresetAction implements DisposableEffectResult {
   private AppSettings meterController;
   private MutableState settings;

   public ApplyPresetAction(AppSettings meterController, MutableState settings) {
      this.meterController = meterController;
      this.settings = settings;
   }

   public final void dispose() {
      // The preset state is converted by PrefsViewState.fromState and stored as the last connected
      // server id before processing resumes.
      meterController.setLastConnectedServerId(PrefsViewState.fromState(settings));
      MeterUdpClient.instance.resumeProcessing();
   }
}
