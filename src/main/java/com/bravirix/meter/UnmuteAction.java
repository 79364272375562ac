package com.bravirix.meter;

import androidx.compose.runtime.DisposableEffectResult;

public final class UnmuteAction implements DisposableEffectResult {
   private AppSettings meterController;

   public UnmuteAction(AppSettings meterController) {
      this.meterController = meterController;
   }

   /**
    * Compose calls this when the owning DisposableEffect leaves composition or its keys change.
    */
   public final void dispose() {
      // As the name says, this only clears the muted flag and never sets it.
      AppSettings.setMuted(false);
   }
}
