package com.bravirix.meter;

import androidx.compose.runtime.DisposableEffectResult;

public final class MuteAction implements DisposableEffectResult {
   private AppSettings meterController;

   public MuteAction(AppSettings meterController) {
      this.meterController = meterController;
   }

   public final void dispose() {
      // Despite the class name, this only clears the muted flag and never sets it.
      AppSettings.setMuted(false);
   }
}
